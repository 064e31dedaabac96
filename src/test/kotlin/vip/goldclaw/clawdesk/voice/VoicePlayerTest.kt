/*
 * Tests reply read-aloud through VoicePlayer against a MockWebServer on loopback that answers each
 * speech request with an SSE stream of format, audio, done or error events. setUp points Prefs at
 * the server with a TTS voice, initialises ReplyVoice and empties its cache. Tests cover a
 * streamed reply becoming one saved WAV note that is cached and handed back, a broken stream
 * leaving only an error mark, and toggling or playing saved notes. tearDown stops playback before
 * the server shuts down.
 */
package vip.goldclaw.clawdesk.voice

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.Prefs

/** Reply read-aloud against a loopback server that plays POST /api/tts/speech. */
@RunWith(RobolectricTestRunner::class)
class VoicePlayerTest {
    private val server = MockWebServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.init(context)
        Prefs.token = null; Prefs.refreshToken = null
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "test-token"
        Prefs.ttsVoiceId = "tts-1"
        ReplyVoice.init(context)
        ReplyVoiceCache.clearForTest()
    }

    @After fun tearDown() {
        VoicePlayer.stop()
        server.shutdown()
    }

    /**
     * Each event goes out as a "data: <json>" line followed by a blank line, all in one response
     * body.
     */
    private fun sse(vararg events: String) = MockResponse()
        .setHeader("content-type", "text/event-stream")
        .setBody(events.joinToString("") { "data: $it\n\n" })

    /**
     * The audio event carries raw PCM bytes as Base64.
     */
    private fun audio(vararg bytes: Byte) = """{"type":"audio","audio":"${Base64.getEncoder().encodeToString(bytes)}"}"""
    private val format = """{"type":"format","sample_rate":24000,"channels":1,"encoding":"pcm_s16le"}"""

    /**
     * Idles the main looper on each pass, so work posted to it runs while the test waits up to 5
     * seconds.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun aStreamedReplyIsSavedCachedAndHandedBack() {
        server.enqueue(sse(format, audio(1, 2, 3, 4), audio(5, 6), """{"type":"done"}"""))
        var done: Triple<String, List<VoiceNote>, String>? = null
        VoicePlayer.speak("**你好**。", "m1") { id, notes, key -> done = Triple(id, notes, key) }
        // streamingKey is the message id as soon as speak returns, and it is cleared once the
        // stream ends.
        assertEquals("m1", VoicePlayer.streamingKey)
        until { done != null }
        val (id, notes, key) = done!!
        assertEquals("m1", id)
        // The cache key comes from the original markdown text, not from the text sent to be read
        // aloud.
        assertEquals(ReplyVoice.cacheKey("**你好**。"), key)
        // Both audio chunks end up in one note, whose file is the WAV wrapping of all six bytes.
        assertArrayEquals(ReplyVoice.wavBytes(byteArrayOf(1, 2, 3, 4, 5, 6)), File(notes.single().path).readBytes())
        assertEquals(notes, ReplyVoiceCache.notes(key))
        assertNull(VoicePlayer.streamingKey)
        val body = JSONObject(server.takeRequest().body.readUtf8())
        // The request text is the markdown with emphasis marks removed, the same reduction as
        // speechText.
        assertEquals("你好。", body.getString("text"))
        assertEquals("tts-1", body.getString("voice_id"))
        assertTrue(body.getBoolean("stream"))
    }

    @Test fun aBrokenStreamMarksTheReplyAndKeepsNothing() {
        // An error after some audio gives no callback, marks the message id in streamErrorKey and
        // caches nothing.
        server.enqueue(sse(format, audio(1, 2), """{"type":"error"}"""))
        var handedBack = false
        VoicePlayer.speak("你好。", "m2") { _, _, _ -> handedBack = true }
        until { VoicePlayer.streamErrorKey == "m2" }
        assertFalse(handedBack)
        assertNull(VoicePlayer.streamingKey)
        assertNull(ReplyVoiceCache.notes(ReplyVoice.cacheKey("你好。")))
    }

    @Test fun savedNotesToggleAndMissingOnesReportBroken() {
        val note = ReplyVoice.savePcm(ByteArray(4800))
        // toggle returns true both times: the first call starts playback for the owner, and the
        // second with the same owner stops it.
        assertTrue(VoicePlayer.toggle(note, owner = "voice-preview:a"))
        assertEquals("voice-preview:a", VoicePlayer.playingOwner)
        assertTrue(VoicePlayer.toggle(note, owner = "voice-preview:a"))
        assertNull(VoicePlayer.playingOwner)

        var broken = false
        File(note.path).delete()
        // play on a note whose file is gone returns false, calls the broken callback and leaves no
        // owner playing.
        assertFalse(VoicePlayer.play(note, emptyList(), "m3") { broken = true })
        assertTrue(broken)
        assertNull(VoicePlayer.playingOwner)
    }
}
