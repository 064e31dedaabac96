/*
 * Checks live audio slicing and the silence watchdog without an Android runtime. LivePartSlicer
 * buffers two-byte samples from blocks of any size and cuts them into numbered parts.
 * LiveSilenceDetector is given levels with explicit timestamps, so each threshold can be hit to
 * the millisecond.
 */
package vip.goldclaw.clawdesk.recording

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Part slicing (what is uploaded, with which seq) and the silent-recording watchdog. */
class LiveAudioRulesTest {

    /**
     * These cases imply 16 samples per ms and 2 bytes per sample. 2000 ms gives 32,000 samples,
     * well under the 640,000-byte cap. An 8,000-byte cap gives 4,000 samples. Both 50 ms and 100
     * bytes rise to the 200 ms floor, which is 3,200 samples.
     */
    @Test fun partSizeIsTheShorterOfDurationAndByteCapWithA200msFloor() {
        assertEquals(32_000, LivePartSlicer(2000, 640_000, 0).partSamples)
        assertEquals(4_000, LivePartSlicer(2000, 8_000, 0).partSamples)
        assertEquals(3_200, LivePartSlicer(50, 100, 0).partSamples)
    }

    @Test fun blocksAreCutIntoWholePartsAcrossBoundariesAndTheTailIsFlushed() {
        val slicer = LivePartSlicer(200, 640_000, 5)   // 3200 samples a part
        val block = ShortArray(1_500) { it.toShort() }
        // After two blocks there are 3,000 samples buffered, still under one 3,200-sample part.
        assertTrue((slicer.append(block) + slicer.append(block)).isEmpty())
        val parts = slicer.append(block)   // 4500 samples buffered: one part, 1300 left
        assertEquals(listOf(5), parts.map { it.seq })
        assertEquals(6_400, parts[0].data.size)
        // Samples keep their order across blocks, little-endian: sample 3199 is value 199 of block 3.
        assertArrayEquals(byteArrayOf(199.toByte(), 0), parts[0].data.copyOfRange(6_398, 6_400))
        // The 1,300 leftover samples go out as a short part with the next seq. A second flush has
        // nothing left and yields null.
        val tail = slicer.flush()!!
        assertEquals(6, tail.seq)
        assertEquals(1_300 * 2, tail.data.size)
        assertNull(slicer.flush())
        assertEquals(6, slicer.lastSeq)
        assertEquals(4_500, slicer.emittedSamples)
        // A negative start seq starts at 0.
        assertEquals(0, LivePartSlicer(200, 640_000, -3).nextSeq)
    }

    @Test fun threeSecondsOfDigitalSilenceOrNoCallbacksTripTheWatchdogAndSoundClearsIt() {
        val d = LiveSilenceDetector(0.0)
        // Twenty-nine 100 ms silent feeds reach 2,900 ms, short of three seconds; the feed stamped
        // 3,000 trips it.
        for (i in 1..29) assertFalse(d.feed(0f, 100.0, i * 100.0))
        assertTrue(d.feed(0f, 100.0, 3_000.0))
        assertEquals(LiveSilenceDetector.Reason.SilentSamples, d.reason)
        assertTrue(d.heardNothing)
        assertTrue(d.feed(0.2f, 100.0, 3_100.0))
        assertNull(d.reason)
        // The no-callback limit falls exactly 2,500 ms after the last feed, which was stamped
        // 3,100.
        assertFalse(d.tick(5_599.0))
        assertTrue(d.tick(5_600.0))
        assertEquals(LiveSilenceDetector.Reason.NoCallbacks, d.reason)
        assertTrue(LiveSilenceDetector.isDigitalSilence(Float.NaN))
    }

    @Test fun recordedNothingOnlyForAWholeRecordingWhereEveryChannelHeardNothing() {
        val mute = LiveSilenceDetector(0.0).apply { feed(0f, 1_000.0, 1_000.0) }
        val loud = LiveSilenceDetector(0.0).apply { feed(0.5f, 1_000.0, 1_000.0) }
        assertTrue(LiveSilence.recordedNothing(listOf(mute), wholeRecording = true))
        assertFalse(LiveSilence.recordedNothing(listOf(mute), wholeRecording = false))
        assertFalse(LiveSilence.recordedNothing(listOf(mute, loud), wholeRecording = true))
        assertFalse(LiveSilence.recordedNothing(emptyList(), wholeRecording = true))
    }
}
