/*
 * Drives LiveRecorder end to end under Robolectric against a MockWebServer. Calling begin creates
 * a recording on the server. Each TOGGLE intent delivered to LiveRecordingService then flips the
 * phase between Recording and Paused, and cancel brings it back to Idle. setUp must point Prefs at
 * the server and grant the microphone permission before begin is called.
 */
package vip.goldclaw.clawdesk.recording

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.jobs.feedMic

/** A live recording starts against the server, and the notification's action pauses and resumes it. */
@RunWith(RobolectricTestRunner::class)
class LiveRecorderToggleTest {
    private val server = MockWebServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        // Replies are chosen by path, not by queue order, so the test does not depend on how many
        // requests the recorder makes or in which order. Every body is wrapped in a success
        // envelope.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val data = when {
                    path == "/api/recordings/settings" -> """{"available":true,"live_available":true}"""
                    path.startsWith("/api/recordings?") -> """{"recordings":[]}"""
                    path == "/api/recordings/live" -> """{"id":"r1","status":"recording","live":{"next_seq":0,"part_ms":2000}}"""
                    // The exact live path is matched above, so this update reply only reaches part
                    // uploads and other paths ending in /live.
                    path.contains("/parts/") || path.endsWith("/live") -> """{"rev":1,"status":"recording"}"""
                    else -> "{}"
                }
                return MockResponse().setBody("""{"success":true,"data":$data}""")
            }
        }
        server.start()
        Prefs.init(app)
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "t1"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMic(0.0, 1.0)   // paced like a real mic: an unpaced one fills the backlog limit and auto-pauses
    }

    @After fun tearDown() {
        // Prefs is reached statically, so the token is cleared to keep it from leaking into the
        // next test.
        Prefs.token = null
        server.shutdown()
    }

    private fun toggleFromNotification() {
        val intent = Intent(app, LiveRecordingService::class.java).setAction("vip.goldclaw.clawdesk.recording.TOGGLE")
        // A fresh service is built for each toggle and given the intent through startCommand.
        // Idling the main looper then runs whatever it posted before the phase is read.
        Robolectric.buildService(LiveRecordingService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theNotificationActionPausesAndResumesTheRecording() {
        LiveRecorder.prepare(app, AppStore())
        assertTrue(runBlocking { LiveRecorder.begin(null) })
        assertEquals(LiveRecorder.Phase.Recording, LiveRecorder.phase)
        assertTrue(server.requestCount >= 1)

        toggleFromNotification()
        assertEquals(LiveRecorder.Phase.Paused, LiveRecorder.phase)
        toggleFromNotification()
        assertEquals(LiveRecorder.Phase.Recording, LiveRecorder.phase)

        runBlocking { LiveRecorder.cancel() }
        assertEquals(LiveRecorder.Phase.Idle, LiveRecorder.phase)
    }
}
