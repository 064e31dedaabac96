/*
 * Exercises RecordingApi against a MockWebServer with one queued response per call. Each test
 * checks what is sent (method, path, headers, body) and how the reply is read. Prefs supplies the
 * server URL and bearer token, so both are set before each test and the token is cleared after.
 */
package vip.goldclaw.clawdesk.recording

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs

/** The recording client's rules: lenient envelope, raw PCM parts, live-state parsing, missing parts. */
@RunWith(RobolectricTestRunner::class)
class RecordingApiTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "t1"
    }

    @After fun tearDown() {
        Prefs.token = null
        server.shutdown()
    }

    @Test fun getCarriesNoBodyAndAMissingSuccessFlagCountsAsSuccess() {
        // There is no success field at all, and the data is still accepted.
        server.enqueue(MockResponse().setBody("""{"data":{"available":true,"live_available":true,"live_part_ms":1000}}"""))
        val settings = RecordingApi.settings()
        assertTrue(settings.available)
        assertEquals(1000, settings.livePartMs)
        val req = server.takeRequest()
        assertEquals("GET", req.method)
        assertEquals("/api/recordings/settings", req.path)
        // The token from Prefs goes out as a Bearer authorization header.
        assertEquals(0L, req.bodySize)
        assertEquals("Bearer t1", req.getHeader("authorization"))

        // A body that is not JSON surfaces as RecordingApiError with code BAD_RESPONSE.
        server.enqueue(MockResponse().setBody("<html>"))
        try { RecordingApi.settings(); fail() } catch (e: RecordingApiError) { assertEquals("BAD_RESPONSE", e.code) }
    }

    @Test fun partIsSentRawAndTheLiveStateIsParsed() {
        server.enqueue(MockResponse().setBody(
            """{"success":true,"data":{"rev":3,"status":"recording","next_seq":8,"received_ms":16000,
               "captions":{"segments":[{"id":1,"speaker_index":0,"start_ms":0,"end_ms":900,"text":"你好"}],"processed_ms":900},
               "summary":{"topics":[{"title":"议题","points":[{"text":"要点"}]}],"now":["此刻",{"at_ms":5,"text":"稍早"},3]}}}"""))
        val pcm = byteArrayOf(1, 2, 3, 4)
        val state = RecordingApi.putPart("r 1", 7, pcm, 2)
        val req = server.takeRequest()
        assertEquals("PUT", req.method)
        // The id "r 1" is percent-encoded into the path, the seq follows parts/, and the last
        // known rev is sent as since_rev.
        assertEquals("/api/recordings/r%201/parts/7?since_rev=2", req.path)
        assertEquals("application/octet-stream", req.getHeader("content-type"))
        // The PCM bytes form the request body exactly as given.
        assertEquals(pcm.toList(), req.body.readByteArray().toList())
        assertEquals(3, state.rev)
        assertEquals(8, state.nextSeq)
        assertEquals(16000, state.receivedMs)
        assertEquals("你好", state.captions!!.segments.single().text)
        assertEquals(0, state.captions!!.segments.single().speakerIndex)
        assertEquals("要点", state.summary!!.topics!!.single().points!!.single().text)
        // The now list mixes a bare string, an object and a number. The string gets a null atMs,
        // the object keeps at_ms 5, and the number 3 is dropped.
        assertEquals(listOf(null to "此刻", 5 to "稍早"), state.summary!!.now!!.map { it.atMs to it.text })

        // An unchanged update keeps the captions and summary it was merged into.
        val merged = LiveState(rev = 4, unchanged = true, status = "recording").mergedInto(state)
        // The rev comes from the newer update, not from the state it was merged into.
        assertEquals(4, merged.rev)
        assertEquals(state.captions, merged.captions)
        assertEquals(state.summary, merged.summary)
    }

    @Test fun finishReportsMissingPartsAndSendsLastSeqAndForce() {
        server.enqueue(MockResponse().setResponseCode(409).setBody(
            """{"success":false,"error":{"code":"RECORDING_PARTS_MISSING","message":"缺片","details":{"missing":[3,"x",5]}}}"""))
        try {
            RecordingApi.finish("r1", 9, false)
            fail("RecordingApiError expected")
        } catch (e: RecordingApiError) {
            assertEquals("RECORDING_PARTS_MISSING", e.code)
            // Non-numeric entries in details.missing are skipped, so [3, "x", 5] becomes [3, 5];
            // the HTTP status is kept on the error.
            assertEquals(listOf(3, 5), e.missing)
            assertEquals(409, e.status)
        }
        val body = server.takeRequest().body.readUtf8()
        // The request is still checked after the call failed: last_seq and force go out as JSON
        // fields.
        assertTrue(body, body.contains("\"last_seq\":9") && body.contains("\"force\":false"))
    }
}
