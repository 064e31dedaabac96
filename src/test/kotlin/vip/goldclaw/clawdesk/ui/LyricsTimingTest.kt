package vip.goldclaw.clawdesk.ui

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The mini player's lyric highlight: line parsing, the spread over the track, and aligned timings. */
class LyricsTimingTest {
    @Test fun estimateTrimsBlanksAndSpreadsSungLinesAfterTheIntro() {
        val lines = LyricsTiming.estimate("\n\n[Verse]\r\nhello there\n\n\n\nsecond line\n\n", 200.0)
        assertEquals(listOf("[Verse]", "hello there", "", "second line"), lines.map { it.text })
        assertEquals(listOf(LyricLine.Kind.Section, LyricLine.Kind.Sung, LyricLine.Kind.Blank, LyricLine.Kind.Sung), lines.map { it.kind })
        // ids stay the raw split index, which aligned timings are keyed by
        assertEquals(listOf(2, 3, 4, 7), lines.map { it.id })
        // intro for 200 s is 12 s; the second sung line starts later; non-sung lines get no start
        assertEquals(12.0, lines[1].start!!, 1e-9)
        assertTrue(lines[3].start!! > lines[1].start!!)
        assertNull(lines[0].start)
        // no duration: nothing is timed, so nothing highlights
        assertNull(LyricsTiming.currentIndex(LyricsTiming.estimate("a\nb", 0.0), 50.0))
    }

    @Test fun currentIndexIsNullDuringTheIntroThenFollowsTheLatestStartedLine() {
        val lines = LyricsTiming.estimate("one\ntwo\nthree", 100.0)
        assertNull(LyricsTiming.currentIndex(lines, 1.0))
        assertEquals(0, LyricsTiming.currentIndex(lines, lines[0].start!!))
        // the 0.25 s lead switches slightly early
        assertEquals(1, LyricsTiming.currentIndex(lines, lines[1].start!! - 0.2))
        assertEquals(2, LyricsTiming.currentIndex(lines, 99.0))
    }

    @Test fun alignedTimingOverridesSungStartsOnlyWhenReady() {
        val json = JSONObject("""{"status":"ready","lines":[{"line":0,"start_ms":1500},{"line":0,"start_ms":9000},{"start_ms":3000},{"line":2,"start_ms":4000}]}""")
        val (status, aligned) = LyricsTiming.parseTiming(json)
        assertEquals("ready", status)
        // first duplicate wins; an entry without "line" is dropped
        assertEquals(mapOf(0 to 1.5, 2 to 4.0), aligned)
        val lines = LyricsTiming.applyAligned(LyricsTiming.estimate("a\n[Chorus]\nb", 100.0), aligned)
        assertEquals(1.5, lines[0].start!!, 1e-9)
        assertNull(lines[1].start)
        assertEquals(4.0, lines[2].start!!, 1e-9)
        assertEquals("pending" to null, LyricsTiming.parseTiming(JSONObject("""{"status":"pending","lines":[{"line":0,"start_ms":1}]}""")))
        assertNull(LyricsTiming.parseTiming(JSONObject("""{"status":"ready","lines":[]}""")).second)
    }
}
