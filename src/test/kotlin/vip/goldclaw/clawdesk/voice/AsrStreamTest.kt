/*
 * Drives AsrStream against a MockWebServer on loopback that upgrades to a WebSocket and puts
 * everything the client sends into received. setUp points Prefs at the server with a fresh token,
 * and open() enqueues one upgrade whose listener can answer text messages, then requires the
 * stream to open. Tests read the server's side in order through next(), covering audio frames, the
 * stop and final exchange, errors and blank results, and teardown when the session's token
 * changes.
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api

/** AsrStream against a loopback WebSocket that plays the /api/asr/stream side. */
@RunWith(RobolectricTestRunner::class)
class AsrStreamTest {
    private val server = MockWebServer()

    /** What the server side received: ByteString frames and text messages, in order. */
    private val received = LinkedBlockingQueue<Any>()

    @Before fun setUp() {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        // Both tokens are cleared before the base URL changes and the token is set only
        // afterwards, so no token or refresh token from an earlier test carries over.
        Prefs.token = null; Prefs.refreshToken = null
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "test-token"
    }

    @After fun tearDown() { server.shutdown() }

    /** Opens a stream whose server answers each text message with [answer]. */
    private fun open(partials: MutableList<String>, answer: (WebSocket, String) -> Unit): AsrStream {
        // Answering onClosing with close(1000) completes the closing handshake from the server
        // side.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { received += bytes }
            override fun onMessage(webSocket: WebSocket, text: String) { received += text; answer(webSocket, text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        // The partial callback and the test both touch the list, so each locks it.
        val stream = AsrStream(Api.captureFollowupSession()!!) { synchronized(partials) { partials += it } }
        assertEquals(true, stream.open())
        return stream
    }

    /**
     * Waits up to 5 seconds for the next item the server received and fails the test if nothing
     * comes, so order and arrival are checked together.
     */
    private fun next(): Any = received.poll(5, TimeUnit.SECONDS) ?: error("nothing received")

    @Test fun audioGoesUpInOrderThenStopAndTheFinalComesBack() {
        val partials = mutableListOf<String>()
        // The server answers only the stop message: one partial, one blank partial, then the
        // final.
        val stream = open(partials) { ws, text ->
            if (JSONObject(text).getString("type") == "stop") {
                ws.send("""{"type":"partial","text":"你好"}""")
                ws.send("""{"type":"partial","text":""}""")
                ws.send("""{"type":"final","text":"你好世界"}""")
            }
        }
        stream.send(byteArrayOf(1, 2, 3, 4))
        stream.send(byteArrayOf(5, 6))
        assertEquals(ByteString.of(1, 2, 3, 4), next())
        assertEquals(ByteString.of(5, 6), next())
        // finish sends stop and waits for the final, up to the given 2500, and returns the final's
        // text.
        assertEquals("你好世界", stream.finish(2500))
        assertEquals("stop", JSONObject(next() as String).getString("type"))
        // The blank partial never reaches the callback, so only one partial is recorded.
        assertEquals(listOf("你好"), synchronized(partials) { partials.toList() })
        // finish closes the stream with a cancel.
        assertEquals("cancel", JSONObject(next() as String).getString("type"))
    }

    @Test fun errorsAndBlankFinalsGiveNoText() {
        val blank = open(mutableListOf()) { ws, text ->
            if (text.contains("stop")) ws.send("""{"type":"final","text":"  "}""")
        }
        // A final that is only spaces gives null.
        assertNull(blank.finish(2500))
        val failing = open(mutableListOf()) { ws, text ->
            if (text.contains("stop")) ws.send("""{"type":"error","message":"asr down"}""")
        }
        // An error ends the wait early: finish returns null in under 2000 ms although it was
        // allowed 2500.
        val t0 = System.currentTimeMillis()
        assertNull(failing.finish(2500))
        assertEquals(true, System.currentTimeMillis() - t0 < 2000)
    }

    @Test fun aSessionSwitchTearsTheStreamDown() {
        val stream = open(mutableListOf()) { _, _ -> }
        stream.send(byteArrayOf(9))
        assertEquals(ByteString.of(9), next())
        // Clearing the token counts as a session switch. The next send produces a cancel instead
        // of an audio frame, and finish then gives null.
        Prefs.token = null
        stream.send(byteArrayOf(10))
        assertEquals("cancel", JSONObject(next() as String).getString("type"))
        assertNull(stream.finish(100))
    }
}
