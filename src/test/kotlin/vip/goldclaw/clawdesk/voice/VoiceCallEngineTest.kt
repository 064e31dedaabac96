/*
 * Runs a full VoiceCallEngine call against a MockWebServer WebSocket on loopback, with
 * Robolectric's ShadowAudioRecord fed from a fixed wave as the microphone. setUp installs the
 * audio source, scripts a server that sends ready on open and collects binary frames and text
 * messages in separate queues, sets Prefs (base URL, token, call voice) and starts the engine
 * before each test. tearDown hangs up before shutting the server down. Tests wait with until() and
 * check the config message, the uplink frames, the mic level, camera silence and mute, and how
 * server events drive phase, captions, errors and the conversation id.
 */
package vip.goldclaw.clawdesk.voice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import vip.goldclaw.clawdesk.Prefs

/** VoiceCallEngine against a loopback WebSocket that plays the /api/voice/session side, with a
 *  square wave of amplitude 3277 (a tenth of full scale) as the microphone. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallEngineTest {
    private val server = MockWebServer()
    private val frames = LinkedBlockingQueue<ByteString>()
    private val texts = LinkedBlockingQueue<String>()
    /**
     * Set on the server's socket thread and read by the test thread, so it is volatile.
     */
    @Volatile private var serverSocket: WebSocket? = null
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * 3200 bytes = 1600 16-bit samples, alternating in runs of 10 between two byte pairs to make
     * the square wave in the class comment.
     */
    private val wave = ByteArray(3200) { i -> if ((i / 2) % 20 < 10) (if (i % 2 == 0) 0xCD else 0x0C).toByte() else (if (i % 2 == 0) 0x33 else 0xF3).toByte() }
    private lateinit var engine: VoiceCallEngine

    @Before fun setUp() {
        // Each read fills the buffer from wave[0] and sleeps 20 ms to pace the microphone. A
        // 3200-byte read therefore returns exactly wave, which the frame assertion relies on.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = wave[i % wave.size]
                return sizeInBytes
            }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The server sends ready as soon as the socket opens and stores its socket so tests can
        // push events.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                serverSocket = webSocket
                webSocket.send("""{"type":"ready"}""")
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes }
            override fun onMessage(webSocket: WebSocket, text: String) { texts += text }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        Prefs.init(context)
        Prefs.token = null; Prefs.refreshToken = null
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "test-token"
        Prefs.callVoiceId = "voice-2"
        // continueConversationId is set before start so the config message carries it.
        engine = VoiceCallEngine(context).also { it.continueConversationId = "conv-1" }
        engine.start("钳多多")
    }

    @After fun tearDown() {
        engine.hangUp()
        server.shutdown()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Polls every 20 ms and fails after 5 seconds.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test fun configThenMicFramesOf100msWithSilenceUnderTheCameraAndNothingWhenMuted() {
        // The first text message the server receives must be the config.
        val config = JSONObject(texts.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("config", config.getString("type"))
        assertTrue(config.getBoolean("server_vad"))
        assertEquals("conv-1", config.getString("conversation_id"))
        assertEquals("voice-2", config.getString("voice_id"))
        assertEquals(Prefs.ttsSpeed, config.getDouble("speed"), 0.0)
        until("listening") { engine.phase == VoiceCallEngine.Phase.Listening }

        // The first frame equals wave byte for byte, so the engine sends microphone audio
        // unchanged.
        val frame = frames.poll(5, TimeUnit.SECONDS)!!
        assertEquals(wave.toByteString(), frame)
        // RMS 0.1 of full scale shows as sqrt(0.1 * 1.6) = 0.4.
        until("mic level") { engine.micLevel > 0f }
        assertEquals(0.4f, engine.micLevel, 0.01f)

        engine.cameraOpen = true
        // With the camera open, frames keep coming at 3200 bytes but all zero. The loop drains
        // frames until it finds such a frame.
        until("a silent frame") { frames.poll(1, TimeUnit.SECONDS)?.let { it.size == 3200 && it.toByteArray().all { b -> b == 0.toByte() } } == true }
        engine.cameraOpen = false

        engine.toggleMute()
        assertTrue(engine.muted)
        // The first sleep lets frames already in flight arrive and be cleared. An empty queue
        // after 300 ms more shows that muting stops sending altogether rather than sending
        // silence, and the mic level drops to 0.
        Thread.sleep(200); frames.clear(); Thread.sleep(300)
        assertTrue(frames.isEmpty())
        assertEquals(0f, engine.micLevel)
    }

    @Test fun serverEventsDrivePhaseAndCaptions() {
        until("socket") { serverSocket != null && engine.phase == VoiceCallEngine.Phase.Listening }
        val ws = serverSocket!!
        // The partial and final with the same utterance_id become one user caption with the
        // final's text, and the two reply sentences join into one assistant caption.
        ws.send("""{"type":"asr_partial","text":"喂","utterance_id":"u1"}""")
        ws.send("""{"type":"asr_final","text":"喂，你好","utterance_id":"u1"}""")
        ws.send("""{"type":"reply_sentence","text":"你好。"}""")
        ws.send("""{"type":"reply_sentence","text":"我在。"}""")
        ws.send(ByteArray(4800).toByteString())
        until("the reply caption") { engine.captions.lastOrNull()?.text == "你好。我在。" }
        // After the 4800-byte binary audio from the server, the phase is Speaking.
        assertEquals(VoiceCallEngine.Phase.Speaking, engine.phase)
        assertEquals(listOf("user" to "喂，你好", "assistant" to "你好。我在。"), engine.captions.map { it.role to it.text })
        // asr_final closes the user caption; the assistant caption stays open until interrupted.
        assertFalse(engine.captions.first().open)

        ws.send("""{"type":"interrupted"}""")
        until("listening") { engine.phase == VoiceCallEngine.Phase.Listening && !engine.captions.last().open }
        // The conversation event sets serverConversationId, and the error moves the engine to
        // Failed with its message as errorText.
        ws.send("""{"type":"conversation","id":"conv-9"}""")
        ws.send("""{"type":"error","message":"服务器忙"}""")
        until("failure") { engine.phase == VoiceCallEngine.Phase.Failed }
        assertEquals("服务器忙", engine.errorText)
        assertEquals("conv-9", engine.serverConversationId)
    }
}
