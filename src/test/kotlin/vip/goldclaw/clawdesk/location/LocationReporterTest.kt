/*
 * Tests the process-wide LocationReporter against a MockWebServer. Without permission, its
 * rationale callback runs once across two refreshes. After a grant, a simulated network fix goes
 * out as a PUT to /api/me/location and is kept as lastLocation. setUp points Prefs at the mock
 * server with a token and resets the reporter's static fields by reflection. tearDown clears the
 * token and stops the server.
 */
package vip.goldclaw.clawdesk.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.Prefs

/** The rationale is asked for once; with permission the latest fix goes to the account and stays for the map cards. */
@RunWith(RobolectricTestRunner::class)
class LocationReporterTest {
    private val server = MockWebServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        server.start()
        Prefs.init(app)
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "t1"
        // The reporter's state lives for the process; earlier tests in this JVM started the app.
        for (f in listOf("asked", "locating")) LocationReporter::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false)
        // reportedAt is a long, so it is reset with setLong; 0 stands for no report yet.
        LocationReporter::class.java.getDeclaredField("reportedAt").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After fun tearDown() {
        Prefs.token = null
        server.shutdown()
    }

    @Test fun asksOnceWithoutPermissionThenReportsTheFixAfterTheGrant() {
        var asked = 0
        LocationReporter.bind(app)
        // Both refreshes run without location permission, and asked counts the rationale
        // callbacks, which must total 1.
        LocationReporter.refreshIfNeeded(app) { asked++ }
        LocationReporter.refreshIfNeeded(app) { asked++ }
        assertEquals(1, asked)

        // Coarse permission with the network provider enabled is all the reporter gets.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; accuracy = 30f; time = 1_700_000_000_000L
        }
        // The same fix is simulated before and after onPermissionResult, so it is both the last
        // known location and a fresh update.
        shadowOf(lm).simulateLocation(fix)
        // One success reply is queued, enough for exactly one report.
        server.enqueue(MockResponse().setBody("""{"success":true,"data":{}}"""))
        LocationReporter.onPermissionResult(app, granted = true)
        shadowOf(lm).simulateLocation(fix)
        // Runs the main looper's pending work so location callbacks posted there run before the
        // request is awaited.
        shadowOf(Looper.getMainLooper()).idle()

        // takeRequest gives null after 10 s without a request, and the !! then fails the test.
        val req = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("PUT", req.method)
        assertEquals("/api/me/location", req.path)
        val body = JSONObject(req.body.readUtf8())
        assertEquals(31.23, body.getDouble("latitude"), 1e-9)
        assertEquals(121.47, body.getDouble("longitude"), 1e-9)
        assertEquals("wgs84", body.getString("coordinate"))
        // recorded_at is the fix's millisecond time written as an ISO-8601 UTC instant.
        assertEquals("2023-11-14T22:13:20Z", body.getString("recorded_at"))
        assertEquals(31.23, LocationReporter.lastLocation!!.latitude, 1e-9)
        // No second request within 300 ms: the two simulated fixes lead to a single report.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }
}
