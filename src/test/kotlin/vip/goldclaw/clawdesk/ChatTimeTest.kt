/*
 * Checks ChatTime's three rules: the relative label for a message time, parsing server timestamps,
 * and when a time separator appears between messages. Timestamps come from the at helper, which
 * reads the default zone on each call, so the label test changes that zone before it builds any
 * time.
 */
package vip.goldclaw.clawdesk

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ChatTimeTest {
    /**
     * Turns local wall-clock fields in the current default zone into epoch milliseconds, with
     * seconds at zero.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int) =
        ZonedDateTime.of(y, m, d, h, min, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun resourcesComeFromTheCompiledApk() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("ClawDesk", context.getString(R.string.app_name))
    }

    @Test fun labelsFollowTheDistanceFromToday() {
        // Set first, so at and ChatTime.label both use Shanghai time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        val now = at(2026, 12, 16, 20, 0) // a Wednesday
        // Same day gives only the clock time; the day before gets 昨天, and the Monday two days back
        // gets its weekday.
        assertEquals("09:05", ChatTime.label(at(2026, 12, 16, 9, 5), now))
        assertEquals("昨天 23:59", ChatTime.label(at(2026, 12, 15, 23, 59), now))
        assertEquals("星期一 08:00", ChatTime.label(at(2026, 12, 14, 8, 0), now))
        // Earlier in the same year gives month and day; another year adds the year.
        assertEquals("12月1日 10:00", ChatTime.label(at(2026, 12, 1, 10, 0), now))
        assertEquals("2025年3月2日 10:00", ChatTime.label(at(2025, 3, 2, 10, 0), now))
    }

    @Test fun parseAcceptsServerFormsAndRejectsJunk() {
        // 08:00 at +08 is 00:00 UTC, so both the space-separated form with a short offset and the
        // ISO Z form must map to exact epoch values.
        assertEquals(0L, ChatTime.parse("1970-01-01 08:00:00+08"))
        assertEquals(1000L, ChatTime.parse("1970-01-01T00:00:01Z"))
        assertNull(ChatTime.parse("yesterday"))
        assertNull(ChatTime.parse(null))
    }

    @Test fun separatorShowsFromTheGapOn() {
        assertTrue(ChatTime.showsSeparator(null, 5))
        // The gap is inclusive: a gap of exactly GAP_MS shows a separator and one millisecond less
        // does not, while a later time that comes first (10 then 0) never does.
        assertTrue(ChatTime.showsSeparator(0, ChatTime.GAP_MS))
        assertFalse(ChatTime.showsSeparator(0, ChatTime.GAP_MS - 1))
        assertFalse(ChatTime.showsSeparator(10, 0))
    }
}
