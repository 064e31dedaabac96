package vip.goldclaw.clawdesk.cards

import org.json.JSONObject

/**
 * Strict app-side validator for Live Pages. The parser skips malformed
 * entries instead of failing the whole payload.
 */
object LivePages {
    const val CAPABILITY = "live-pages"
    const val KIND_DAILY_BRIEFING = "daily_briefing"
    const val KIND_AGENT_PAGE = "agent_page"
    const val MAX_SUMMARY_METRICS = 3
    const val MAX_METRICS = 8
    const val MAX_SECTIONS = 4
    const val MAX_ITEMS = 12

    fun metrics(raw: Any?, limit: Int): List<LivePageMetric> {
        val out = ArrayList<LivePageMetric>()
        for (entry in CardJson.items(raw, 32)) {
            val item = CardJson.obj(entry) ?: continue
            val value = CardJson.text(item.opt("value")) ?: continue
            out.add(LivePageMetric(CardJson.text(item.opt("label")).orEmpty(), value))
            // Entries without a value are skipped and do not count toward the limit.
            if (out.size >= limit) break
        }
        return out
    }

    fun parseSummary(raw: Any?): LivePageSummary? {
        val o = CardJson.obj(raw) ?: return null
        val id = CardJson.text(o.opt("id")) ?: return null
        // Lowercasing makes the default-title choice and isDailyBriefing checks case-insensitive.
        val kind = CardJson.text(o.opt("kind"))?.lowercase() ?: KIND_AGENT_PAGE
        return LivePageSummary(
            id = id,
            kind = kind,
            title = CardJson.text(o.opt("title"))
                ?: if (kind == KIND_DAILY_BRIEFING) "每日脉搏" else "定时页面",
            scheduleText = CardJson.text(o.opt("schedule_text")),
            updatedAt = CardJson.text(o.opt("updated_at")),
            dataDate = CardJson.text(o.opt("data_date")),
            revision = maxOf(0, CardJson.int(o.opt("revision")) ?: 0),
            seenRevision = maxOf(0, CardJson.int(o.opt("seen_revision")) ?: 0),
            pinned = CardJson.bool(o.opt("pinned")) ?: false,
            state = CardJson.text(o.opt("state"))?.lowercase() ?: "fresh",
            stateText = CardJson.text(o.opt("state_text")),
            conclusion = CardJson.text(o.opt("conclusion")),
            metrics = metrics(o.opt("metrics"), MAX_SUMMARY_METRICS),
            conversationId = CardJson.text(o.opt("conversation_id")),
            latestMessageId = CardJson.text(o.opt("latest_message_id")),
        )
    }

    fun parseContent(raw: Any?): LivePageContent? {
        val o = CardJson.obj(raw) ?: return null
        // Without a conclusion the whole content is rejected, and the page then carries null
        // content.
        val conclusion = CardJson.text(o.opt("conclusion")) ?: return null
        val sections = CardJson.items(o.opt("sections"), 16).mapNotNull { entry ->
            val section = CardJson.obj(entry) ?: return@mapNotNull null
            val items = CardJson.items(section.opt("items"), 48).mapNotNull { rawItem ->
                val item = CardJson.obj(rawItem)
                if (item != null) {
                    val t = CardJson.text(item.opt("text")) ?: return@mapNotNull null
                    LivePageSection.Item(t, CardJson.text(item.opt("note")))
                } else {
                    val t = CardJson.text(rawItem) ?: return@mapNotNull null
                    LivePageSection.Item(t, null)
                }
            }.take(MAX_ITEMS)
            // Empty sections are dropped before take, so MAX_SECTIONS counts only sections that
            // have usable items.
            if (items.isEmpty()) return@mapNotNull null
            LivePageSection(CardJson.text(section.opt("heading")), items)
        }.take(MAX_SECTIONS)
        return LivePageContent(
            conclusion = conclusion,
            metrics = metrics(o.opt("metrics"), MAX_METRICS),
            sections = sections,
            bodyMarkdown = (o.opt("body_markdown") as? String)?.takeIf { it.isNotBlank() },
            dataAsOf = CardJson.text(o.opt("data_as_of")),
        )
    }

    fun parsePage(raw: Any?): LivePage? {
        val o = CardJson.obj(raw) ?: return null
        // A nested "page" object takes priority. If it is absent or yields no summary, the
        // top-level object is parsed instead.
        return (o.optJSONObject("page")?.let { parsePageObject(it) }) ?: parsePageObject(o)
    }

    private fun parsePageObject(o: JSONObject): LivePage? {
        val summary = parseSummary(o) ?: return null
        return LivePage(
            summary = summary,
            content = parseContent(o.opt("content")),
            lastRefreshAt = CardJson.text(o.opt("last_refresh_at")),
        )
    }

    fun parseRef(raw: Any?): LivePageRef? {
        val o = CardJson.obj(raw) ?: return null
        val summary = parseSummary(o) ?: return null
        return LivePageRef(
            summary = summary,
            role = CardJson.text(o.opt("role"))?.lowercase(),
            isLatest = CardJson.bool(o.opt("is_latest")) ?: false,
        )
    }

    fun parseList(raw: Any?): List<LivePageSummary> {
        val items = when (raw) {
            is JSONObject -> raw.opt("pages") ?: raw
            else -> raw
        }
        val seen = HashSet<String>()
        // Duplicate ids keep the first occurrence. seen.add returns false for repeats, so later
        // pages with the same id are dropped.
        return CardJson.items(items, 200).mapNotNull(::parseSummary).filter { seen.add(it.id) }
    }

    fun fromCompleted(obj: JSONObject): LivePageRef? {
        // The first entry that parses as a ref wins.
        return CardJson.completedField(obj, "live_page").firstNotNullOfOrNull(::parseRef)
    }
}
