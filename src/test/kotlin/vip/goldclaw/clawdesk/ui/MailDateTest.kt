/*
 * Checks MailDate. parse accepts ISO instants and mail-header dates, including ones with a
 * trailing zone comment, surrounding spaces, no weekday or an upper-case month. It returns the
 * time in Asia/Shanghai, or null for blank or other text. short and long build list and detail
 * labels from that time and return the input unchanged when it does not parse.
 */
package vip.goldclaw.clawdesk.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Mailbox dates: the header formats the server passes through, and the list labels in Shanghai time. */
class MailDateTest {
    private val zone = ZoneId.of("Asia/Shanghai")

    @Test fun parsesIsoRfcAndCommentedHeaderDates() {
        // 10:05 UTC is 18:05 in Shanghai (UTC+8). ZonedDateTime equality also compares the zone,
        // so every form below must come back in Asia/Shanghai, not merely at the same instant.
        val expected = ZonedDateTime.of(2025, 3, 4, 18, 5, 0, 0, zone)
        assertEquals(expected, MailDate.parse("2025-03-04T10:05:00Z"))
        assertEquals(expected, MailDate.parse("Tue, 4 Mar 2025 10:05:00 +0000"))
        assertEquals(expected, MailDate.parse(" Tue, 4 Mar 2025 18:05:00 +0800 (CST) "))
        assertEquals(expected, MailDate.parse("4 MAR 2025 10:05:00 +0000"))
        assertNull(MailDate.parse("   "))
        assertNull(MailDate.parse("昨天"))
    }

    @Test fun shortLabelIsTimeTodayDayThisYearAndFullDateOtherwise() {
        // Fixed at 08:30 today, so the short label is just the time.
        val now = ZonedDateTime.now(zone).withHour(8).withMinute(30).withSecond(0).withNano(0)
        val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        assertEquals("08:30", MailDate.short(now.format(iso)))
        // Takes the first day of this year, or the second when today is the first, so the date is
        // in this year but never today.
        val earlier = now.withDayOfYear(if (now.dayOfYear > 1) 1 else 2)
        assertEquals("${earlier.monthValue}月${earlier.dayOfMonth}日 08:30", MailDate.short(earlier.format(iso)))
        assertEquals("2019年7月1日", MailDate.short("2019-07-01T00:30:00Z"))
        // unparseable text is shown as it came
        assertEquals("not a date", MailDate.short("not a date"))
        // 00:30 UTC is 08:30 in Shanghai. The long form always adds the time, while the short form
        // for another year shows only the date.
        assertEquals("2019年7月1日 08:30", MailDate.long("2019-07-01T00:30:00Z"))
        assertEquals("x", MailDate.long("x"))
    }
}
