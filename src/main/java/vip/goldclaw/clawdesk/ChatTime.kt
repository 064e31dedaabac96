package vip.goldclaw.clawdesk

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Timestamp labels for the chat.
 *
 * - Labels (local zone): today → `HH:mm`; yesterday → `昨天 HH:mm`;
 *   same week → `EEEE HH:mm`; same year → `M月d日 HH:mm`;
 *   otherwise → `yyyy年M月d日 HH:mm`.
 * - A separator is shown when the gap from the previous stamp is at least
 *   [GAP_MS].
 */
object ChatTime {
    /** Minimum gap between shown timestamps. */
    const val GAP_MS = 5 * 60 * 1000L

    /**
     * Read on each call, so a change of the system zone applies to the next label.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()
    private val HM = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    private val WEEK = DateTimeFormatter.ofPattern("EEEE HH:mm", Locale.CHINA)
    private val MD = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
    private val YMD = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA)

    fun label(epochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val t = Instant.ofEpochMilli(epochMs).atZone(zone)
        val tDate = t.toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Week boundaries follow Locale.CHINA, not the device locale.
        val week = WeekFields.of(Locale.CHINA)
        return when {
            tDate == today -> t.format(HM)
            tDate == today.minusDays(1) -> "昨天 ${t.format(HM)}"
            // Checked after today and yesterday, so those win. Comparing the week-based year keeps
            // a week that spans New Year together.
            tDate.sameWeek(today, week) -> t.format(WEEK)
            tDate.year == today.year -> t.format(MD)
            else -> t.format(YMD)
        }
    }

    private fun LocalDate.sameWeek(other: LocalDate, w: WeekFields): Boolean =
        get(w.weekBasedYear()) == other.get(w.weekBasedYear()) &&
            get(w.weekOfWeekBasedYear()) == other.get(w.weekOfWeekBasedYear())

    /** Parse the server's timestamp text to epoch ms; null on anything odd. */
    fun parse(raw: String?): Long? {
        var s = (raw ?: "").trim()
        if (s.isEmpty()) return null
        // Date and time separated by a space → ISO "T" form.
        if (s.length > 10 && s[10] == ' ') s = s.substring(0, 10) + "T" + s.substring(11)
        // Pad a bare hour offset like "+08" to "+08:00".
        Regex("([+-]\\d{2})$").find(s)?.let { s = s.substring(0, it.range.first) + it.value + ":00" }
        return try {
            // Offset forms that Instant.parse rejects fall back to OffsetDateTime; any other
            // failure gives null.
            Instant.parse(s).toEpochMilli()
        } catch (e: Throwable) {
            try {
                OffsetDateTime.parse(s).toInstant().toEpochMilli()
            } catch (e2: Throwable) { null }
        }
    }

    /** Whether the clock label should precede this message at [curMs] given the
     *  previous stamp at [prevMs]. */
    fun showsSeparator(prevMs: Long?, curMs: Long): Boolean {
        prevMs ?: return true
        // A gap of exactly GAP_MS shows; a negative gap never does.
        return curMs - prevMs >= GAP_MS
    }
}
