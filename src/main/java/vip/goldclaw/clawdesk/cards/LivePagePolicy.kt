/*
 * Turns live page summaries and message references into display choices, Chinese labels, copy and
 * accessibility text, and new lists after pin or seen changes. A message's own summary is checked
 * against the newest known summary by comparing ids and revisions, which is what display,
 * effective and newer do. Timestamps pass through parseDate first, then through dayLabel, and end
 * up in updatedText, shortTime, footerText and headerDate. The object holds only immutable
 * formatters and constants, so every function returns its result without changing shared state.
 */
package vip.goldclaw.clawdesk.cards

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object LivePagePolicy {

    enum class Display { Card, Collapsed }

    enum class Tone { Normal, Warning, Failed, Muted }

    fun visible(ref: LivePageRef?, gone: Set<String>): LivePageRef? =
        ref?.takeIf { it.summary.id !in gone }

    fun isGone(status: Int?): Boolean = status == 404

    fun showsMessageCardWhenExpanded(display: Display, messageCard: SummaryCard?): Boolean =
        display == Display.Collapsed && messageCard != null

    /**
     * For a server message, when the latest summary has the same id and at least the ref's
     * revision, its latestMessageId decides the display. For example, if latestMessageId is "m2"
     * and the message is "m1", the result is Collapsed. In every other case the choice falls back
     * to ref.isLatest.
     */
    fun display(ref: LivePageRef, messageId: String?, messageIsServer: Boolean, latest: LivePageSummary?): Display {
        if (messageIsServer && messageId != null && latest != null &&
            latest.id == ref.summary.id && latest.revision >= ref.summary.revision
        ) {
            val lm = latest.latestMessageId
            if (lm != null) return if (lm == messageId) Display.Card else Display.Collapsed
        }
        return if (ref.isLatest) Display.Card else Display.Collapsed
    }

    /**
     * A tie in revision goes to latest. A summary with a different id never replaces own.
     */
    fun effective(own: LivePageSummary, latest: LivePageSummary?): LivePageSummary =
        if (latest != null && latest.id == own.id && latest.revision >= own.revision) latest else own

    /**
     * When both revisions are equal, b wins.
     */
    fun newer(a: LivePageSummary?, b: LivePageSummary?): LivePageSummary? =
        when {
            a == null -> b
            b == null -> a
            else -> if (b.revision >= a.revision) b else a
        }

    /**
     * Bare dates and collapsed dates are read in this zone, whatever zone is used for display.
     */
    private val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")
    private val MD: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd", Locale.CHINA)
    private val YMD: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)
    private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    private val HEADER: DateTimeFormatter = DateTimeFormatter.ofPattern("M 月 d 日 EEE", Locale.CHINA)

    /**
     * It tries a UTC instant first, then a date-time with an offset, then a bare date. Null or
     * blank input gives null.
     */
    fun parseDate(raw: String?): Instant? {
        val s = raw?.trim().orEmpty().ifEmpty { null } ?: return null
        // If parsing succeeds, this returns from parseDate. If it throws, the error is swallowed
        // and the next format is tried.
        runCatching { return Instant.parse(s) }
        runCatching { return OffsetDateTime.parse(s).toInstant() }
        return day(s)
    }

    fun day(raw: String?): Instant? {
        val s = raw?.trim().orEmpty()
        // Only a string of exactly ten characters reaches LocalDate.parse. Anything else, or a
        // failed parse, gives null.
        if (s.length != 10) return null
        return runCatching { LocalDate.parse(s).atStartOfDay(BEIJING).toInstant() }.getOrNull()
    }

    fun dayLabel(date: ZonedDateTime, now: ZonedDateTime): String {
        val d = date.toLocalDate()
        // Moving now into date's zone makes both calendar days come from the same zone.
        val today = now.withZoneSameInstant(date.zone).toLocalDate()
        if (d == today) return "今天"
        if (d == today.minusDays(1)) return "昨天"
        // Days older than yesterday show as MM-dd within the current year and as yyyy-MM-dd
        // otherwise.
        return date.format(if (d.year == today.year) MD else YMD)
    }

    fun updatedText(raw: String?, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String? {
        val dt = parseDate(raw)?.atZone(zone) ?: return null
        val n = now.atZone(zone)
        return "更新于 ${dayLabel(dt, n)} ${dt.format(HM)}"
    }

    fun shortTime(raw: String?, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String? {
        val dt = parseDate(raw)?.atZone(zone) ?: return null
        val n = now.atZone(zone)
        // A time on the same day shows only HH:mm. Other days show the day label with no time.
        return if (dt.toLocalDate() == n.toLocalDate()) dt.format(HM) else dayLabel(dt, n)
    }

    fun footerText(summary: LivePageSummary, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val parts = mutableListOf<String>()
        summary.scheduleText?.let { parts.add(it) }
        updatedText(summary.updatedAt, now, zone)?.let { parts.add(it) }
        // If there is neither a schedule nor a parsable update time, the result is an empty
        // string.
        return parts.joinToString(" · ")
    }

    fun headerDate(summary: LivePageSummary, zone: ZoneId = ZoneId.systemDefault()): String? {
        // For a daily briefing with a valid dataDate, Beijing midnight is formatted in Beijing so
        // the day cannot shift. Otherwise updatedAt is used in the caller's zone, and null comes
        // back if neither value parses.
        if (summary.isDailyBriefing) day(summary.dataDate)?.let { return it.atZone(BEIJING).format(HEADER) }
        return parseDate(summary.updatedAt)?.atZone(zone)?.format(HEADER)
    }

    fun stateLine(summary: LivePageSummary): Pair<String, Tone>? {
        val text = summary.stateText ?: return null
        // Any state string not listed here gets the Normal tone.
        val tone = when (summary.state) {
            "failed" -> Tone.Failed
            "unbound" -> Tone.Muted
            "stale" -> Tone.Warning
            else -> Tone.Normal
        }
        return text to tone
    }

    // Daily briefings are labelled with the day before they were sent.
    fun collapsedDate(kind: String, sentAtMs: Long?): String? {
        // Without a send time the date is left out, so collapsedText keeps only the title and the
        // update notice.
        val ms = sentAtMs ?: return null
        val day = Instant.ofEpochMilli(ms).atZone(BEIJING)
        // The day is worked out in Beijing time, not in the device's zone.
        return (if (kind == "daily_briefing") day.minusDays(1) else day).format(MD)
    }

    fun collapsedText(summary: LivePageSummary, sentAtMs: Long?): String {
        val parts = mutableListOf(summary.title)
        collapsedDate(summary.kind, sentAtMs)?.let { parts.add(it) }
        parts.add("页面已更新")
        return parts.joinToString(" · ")
    }

    fun plainText(summary: LivePageSummary): String? {
        val conclusion = summary.conclusion ?: return null
        val head = "${summary.title}:$conclusion"
        // A metric with an empty label contributes only its value. Metrics go on a second line,
        // joined with " · ".
        val metrics = summary.metrics.map { if (it.label.isEmpty()) it.value else "${it.label} ${it.value}" }
        return if (metrics.isEmpty()) head else head + "\n" + metrics.joinToString(" · ")
    }

    fun copyText(
        display: Display?,
        summary: LivePageSummary?,
        body: String,
        messageCard: SummaryCard? = null,
    ): String = when (display) {
        Display.Collapsed -> SummaryCards.copyText(messageCard, body)
        Display.Card -> {
            if (summary == null) {
                body
            } else {
                val c = plainText(summary) ?: return body
                val conclusion = summary.conclusion ?: return body
                // If the body already contains the conclusion, it is returned unchanged. A blank
                // body gives only the plain text, and otherwise the plain text is placed before
                // the body.
                if (body.trim().contains(conclusion)) body else if (body.isBlank()) c else "$c\n\n$body"
            }
        }
        null -> body
    }

    fun accessibilityLabel(summary: LivePageSummary): String {
        val parts = mutableListOf(if (summary.isDailyBriefing) "每日脉搏页面" else "定时页面", summary.title)
        summary.conclusion?.let { parts.add(it) }
        summary.metrics.forEach { parts.add(if (it.label.isEmpty()) it.value else "${it.label} ${it.value}") }
        stateLine(summary)?.let { parts.add(it.first) }
        return parts.joinToString(",")
    }

    /**
     * It returns the first page in list order that belongs to the conversation, has a non-empty
     * latest message that is not loaded yet, and has a key not in tried. For example, conversation
     * "c1" with message "m9" gives the key "c1|m9".
     */
    fun reloadKeyFor(pages: List<LivePageSummary>, conversationId: String?, loadedIds: Collection<String>, tried: Set<String>): String? {
        val cid = conversationId
        if (cid.isNullOrEmpty()) return null
        for (s in pages) {
            val lm = s.latestMessageId ?: continue
            if (s.conversationId != cid || lm.isEmpty() || lm in loadedIds) continue
            val key = "$cid|$lm"
            if (key in tried) continue
            return key
        }
        return null
    }

    fun pinnedPages(list: List<LivePageSummary>): List<LivePageSummary> = list.filter { it.pinned }

    fun pinTitle(pinned: Boolean): String = if (pinned) "已钉住" else "钉住"

    fun archiveWarning(summary: LivePageSummary): String =
        if (summary.isDailyBriefing) "每日小结照常发送,只是这个页面不再显示在侧栏"
        else "定时任务还在,要停掉请跟管家说一声"

    fun seenRevisionToReport(summary: LivePageSummary): Int? = if (summary.hasUnseen) summary.revision else null

    fun markingSeen(list: List<LivePageSummary>, id: String, revision: Int): List<LivePageSummary> =
        list.map { if (it.id == id && revision > it.seenRevision) it.copy(seenRevision = revision) else it }

    fun settingPinned(list: List<LivePageSummary>, id: String, pinned: Boolean): List<LivePageSummary> {
        val updated = list.map { if (it.id == id) it.copy(pinned = pinned) else it }
        // Pinned items move to the front, and both groups keep their relative order.
        return updated.filter { it.pinned } + updated.filter { !it.pinned }
    }

    const val MIN_REFRESH_INTERVAL_MS = 20_000L

    /**
     * A forced call, or one with no earlier fetch, always refreshes. Otherwise at least 20 s must
     * pass: a last fetch at 100_000 and a now of 115_000 is only 15_000 apart, so the result is
     * false.
     */
    fun shouldRefresh(lastFetchAtMs: Long?, nowMs: Long, force: Boolean): Boolean {
        if (force) return true
        val last = lastFetchAtMs ?: return true
        return nowMs - last >= MIN_REFRESH_INTERVAL_MS
    }

    const val POLL_INTERVAL_MS = 300_000L

    const val OPEN_LATEST_TITLE = "打开最新"
    const val ARCHIVE_WARNING_AGENT = "定时任务还在,要停掉请跟管家说一声"

    /**
     * A summary card is allowed only when the message carries no live page.
     */
    fun allowsSummaryCard(livePage: LivePageRef?): Boolean = livePage == null

    /**
     * Only a settled assistant message keeps its reference.
     */
    fun ref(isAssistant: Boolean, settled: Boolean, own: LivePageRef?): LivePageRef? =
        if (isAssistant && settled) own else null
}
