/*
 * Plain JVM tests, with no Robolectric, for ReplyVoice's helpers and ReplyVoiceCache: wrapping raw
 * PCM in a WAV header, reducing a markdown reply to the text read aloud, splitting that text into
 * chunks of limited length, and cache eviction. The cache is shared state, so its test clears it
 * both before and after running.
 */
package vip.goldclaw.clawdesk.voice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReplyVoiceTest {
    @Test fun wavHeaderDescribes24kMonoPcm16() {
        val pcm = byteArrayOf(1, 2, 3, 4, 5, 6)
        val wav = ReplyVoice.wavBytes(pcm)
        // WAV header fields are little-endian.
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(wav, at, 4, Charsets.US_ASCII)
        assertEquals(44 + pcm.size, wav.size)
        // The RIFF size counts everything after its first 8 bytes: 36 more header bytes plus the
        // data.
        assertEquals("RIFF", tag(0)); assertEquals(36 + pcm.size, b.getInt(4)); assertEquals("WAVE", tag(8))
        assertEquals("fmt ", tag(12)); assertEquals(16, b.getInt(16))
        assertEquals(1, b.getShort(20).toInt()) // PCM
        assertEquals(1, b.getShort(22).toInt()) // mono
        // Byte rate = 24_000 samples × 1 channel × 2 bytes = 48_000; block align is 2 bytes and
        // each sample has 16 bits.
        assertEquals(24_000, b.getInt(24)); assertEquals(48_000, b.getInt(28))
        assertEquals(2, b.getShort(32).toInt()); assertEquals(16, b.getShort(34).toInt())
        assertEquals("data", tag(36)); assertEquals(pcm.size, b.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
    }

    @Test fun speechTextKeepsOnlyWhatIsReadAloud() {
        val raw = """
            ## > 标题
            ![图](https://x/y.png)
            [[card:1]]
            看 [文档](https://x/doc) 和 **重点** `code`
            | a | b |
            > | c | d |
            ---
            - - -
            --
        """.trimIndent()
        // Heading and quote markers, the image, the [[card]] line, link targets, emphasis and code
        // marks, table rows and rule lines ("---", "- - -") all go; "--" has only two dashes, so
        // it is kept as text.
        assertEquals("标题\n看 文档 和 重点 code\n--", ReplyVoice.speechText(raw))
    }

    @Test fun chunksPackSentencesUnderTheLimitAndCutLongOnes() {
        // The limit counts characters: "一二。三四！" is exactly 6 and fits, and the 5-character
        // sentence after it starts a new chunk.
        assertEquals(listOf("一二。三四！", "五六七八？"), ReplyVoice.chunks("一二。三四！五六七八？", limit = 6))
        // A sentence longer than the limit is hard-cut after the pending text is flushed.
        assertEquals(listOf("甲。", "abcd", "efgh", "ij"), ReplyVoice.chunks("甲。abcdefghij", limit = 4))
        assertEquals(emptyList<String>(), ReplyVoice.chunks(" \n "))
    }

    @Test fun cacheEvictsTheOldestSaveAndDropsEntriesWhoseFilesAreGone() {
        ReplyVoiceCache.clearForTest()
        val dir = Files.createTempDirectory("voice").toFile()
        fun note(name: String) = VoiceNote(File(dir, name).apply { writeBytes(byteArrayOf(0)) }.path, 10)
        val first = note("first.wav")
        ReplyVoiceCache.save(listOf(first), "k0")
        // LIMIT more saves after k0 make LIMIT + 1 entries, so k0, the oldest, is evicted and its
        // file deleted.
        for (i in 1..ReplyVoiceCache.LIMIT) ReplyVoiceCache.save(listOf(note("$i.wav")), "k$i")
        assertNull(ReplyVoiceCache.notes("k0"))
        assertFalse(File(first.path).exists())
        val gone = ReplyVoiceCache.notes("k1")!!.single()
        // Deleting a note's file outside the cache makes notes() drop that entry and return null.
        File(gone.path).delete()
        assertNull(ReplyVoiceCache.notes("k1"))
        assertTrue(ReplyVoiceCache.owns(ReplyVoiceCache.notes("k2")!!.single().path))
        ReplyVoiceCache.clearForTest()
    }
}
