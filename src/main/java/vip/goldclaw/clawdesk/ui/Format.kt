/*
 * Turns raw timestamp strings into Chinese display text and formats yuan amounts. Every time
 * formatter first calls the private parse, which returns a time in the device's default zone. It
 * then picks a pattern by comparing that local date with today's date in the same zone. When
 * parsing fails, the raw text comes back, or its first 10 characters for listDate.
 */
package vip.goldclaw.clawdesk.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import vip.goldclaw.clawdesk.ChatTime

// -- 时间格式化 --
private val LOCAL = ZoneId.systemDefault()
private val DAY = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
private val DAY_TIME = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
// RFC1123 时间（如 "Wed, 21 Oct 2015 07:28:00 GMT"），不能 Instant.parse。
private val RFC_MAIL = DateTimeFormatter.RFC_1123_DATE_TIME

/** 解析时间戳：依次尝试 ISO Instant、ISO 带时区、RFC1123、[ChatTime]；解析不了返回 null。 */
private fun parse(raw: String): ZonedDateTime? {
    // A blank string returns null at once, so each caller falls back to the raw text.
    if (raw.isBlank()) return null
    // Each runCatching returns from parse on success. A parse exception is swallowed and the next
    // format is tried, so the order of these lines sets which format wins.
    runCatching { return Instant.parse(raw).atZone(LOCAL) }
    runCatching { return ZonedDateTime.parse(raw).withZoneSameInstant(LOCAL) }
    runCatching { return ZonedDateTime.parse(raw, RFC_MAIL).withZoneSameInstant(LOCAL) }
    // The ChatTime result is read as epoch milliseconds. A null there means none of the formats
    // matched.
    return ChatTime.parse(raw)?.let { Instant.ofEpochMilli(it).atZone(LOCAL) }
}

/** 短时间：今天 → "08:30"，否则 → "4月27日 05:12"。永不"今天"前缀。 */
fun shortTime(raw: String): String {
    val t = parse(raw) ?: return raw
    val now = ZonedDateTime.now(LOCAL)
    // The check compares calendar dates, not elapsed hours: yesterday at 23:59 still gets the date
    // prefix.
    return t.format(if (t.toLocalDate() == now.toLocalDate()) TIME else DAY_TIME)
}

/** 列表日期：今天 → "08:30"，本年 → "4月27日"，跨年 → "2025/1/27"（日期是本地时区）。 */
fun listDate(raw: String): String {
    // This fallback keeps a date-like prefix, e.g. "2025-01-27" from "2025-01-27Tjunk".
    val t = parse(raw) ?: return raw.take(10)
    val now = ZonedDateTime.now(LOCAL)
    return when {
        t.toLocalDate() == now.toLocalDate() -> t.format(TIME)
        t.year == now.year -> t.format(DAY)
        else -> t.format(DateTimeFormatter.ofPattern("yyyy/M/d", Locale.CHINA))
    }
}

/** 未来时间：今天 → "今天 08:30"；明天 → "明天 08:30"；2–6 天后 → "星期三 08:30"；本年 → "4月27日 05:12"；跨年 → "2026年4月27日 05:12"。 */
fun upcomingTime(raw: String): String {
    val t = parse(raw) ?: return raw
    val today = ZonedDateTime.now(LOCAL).toLocalDate()
    val day = t.toLocalDate()
    // The difference is counted in calendar days. With today at 23:00 and a time tomorrow at
    // 01:00, diff is 1, giving "明天". Past times give a negative diff and use the date branches
    // below.
    val diff = ChronoUnit.DAYS.between(today, day)
    val time = t.format(TIME)
    return when (diff) {
        0L -> "今天 $time"
        1L -> "明天 $time"
        in 2..6 -> "${t.format(DateTimeFormatter.ofPattern("EEEE", Locale.CHINA))} $time"
        else -> when {
            // This branch also covers days 7 and beyond, and past times in the current year.
            t.year == today.year -> t.format(DAY_TIME)
            else -> t.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA))
        }
    }
}

/** 日期：→ "2026年4月27日"（本地时区）；解析不了原样返回。 */
fun dateText(raw: String): String =
    parse(raw)?.format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)) ?: raw

// -- 金额 --

/** 人民币金额：12 → "¥12"，12.5 → "¥12.50"。 */
fun yuan(amount: Double): String =
    if (amount % 1.0 == 0.0) "¥%.0f".format(Locale.US, amount) else "¥%.2f".format(Locale.US, amount)
