/*
 * Turns mail date text in several formats into Shanghai-zone times, then formats it for list and
 * detail views. Both short and long go through parse and fall back to the raw text when parsing
 * fails.
 */
package vip.goldclaw.clawdesk.ui

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * 邮件日期文本解析，并统一转换到 Asia/Shanghai 时区。
 */
object MailDate {
    private val ZONE = ZoneId.of("Asia/Shanghai")
    private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    private val DAY_TIME = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
    private val YEAR_DAY = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)
    private val LONG = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA)

    fun parse(raw: String): ZonedDateTime? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // The formats are tried in a fixed order: ISO instant, ISO zoned, then RFC 1123. A return
        // inside runCatching leaves parse on the first success, and any parse exception is
        // swallowed so the next format is tried.
        runCatching { return Instant.parse(s).atZone(ZONE) }
        runCatching { return ZonedDateTime.parse(s).withZoneSameInstant(ZONE) }
        runCatching { return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(ZONE) }
        // Strips a trailing parenthesised comment, such as a zone name, that the patterns below
        // cannot parse.
        val core = s.replace(Regex("""\s*\(.*\)$"""), "")
        for (p in listOf("d MMM yyyy HH:mm:ss Z", "MMM d yyyy HH:mm:ss 'GMT'Z")) {
            runCatching {
                val fmt = DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(p)
                    .toFormatter(Locale.ENGLISH)
                // Drops a leading three-letter weekday, with or without a comma, because neither
                // pattern has a weekday field.
                val noWeek = core.replace(Regex("""^[A-Za-z]{3},?\s+"""), "")
                return ZonedDateTime.parse(noWeek, fmt.withResolverStyle(ResolverStyle.SMART))
                    .withZoneSameInstant(ZONE)
            }
        }
        return null
    }

    /** 列表用短时间：今天 HH:mm；今年 M月d日 HH:mm；其它 yyyy年M月d日。解析失败原样返回。 */
    fun short(raw: String): String {
        val zdt = parse(raw) ?: return raw
        val now = ZonedDateTime.now(ZONE)
        return when {
            // Both values are in the Shanghai zone, so today and this year follow the Shanghai
            // calendar rather than the device zone.
            zdt.toLocalDate() == now.toLocalDate() -> zdt.format(TIME)
            zdt.year == now.year -> zdt.format(DAY_TIME)
            else -> zdt.format(YEAR_DAY)
        }
    }

    /** 详情用长时间：yyyy年M月d日 HH:mm。 */
    fun long(raw: String): String = parse(raw)?.format(LONG) ?: raw
}
