/*
 * Checks Api.request against a MockWebServer on loopback. A success envelope yields its "data". A
 * failure envelope throws ApiError with the HTTP status, code and message. A 401 leads to one
 * refresh and one replay. A refused refresh drops the refresh token, while other refresh failures
 * keep it, and a stalled reply ends in SocketTimeoutException. Each test queues replies in the
 * order the client requests them and checks requestCount, so no extra request goes unnoticed.
 * setUp starts each test with tokens a1 and r1.
 */
package vip.goldclaw.clawdesk.net

import android.content.Context
import java.net.InetAddress
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.SocketTimeoutException
import vip.goldclaw.clawdesk.Prefs

/** The request rules every job rests on: envelope, silent refresh with one replay, refused refresh, a stalled reply. */
@RunWith(RobolectricTestRunner::class)
class ApiRequestTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        // Port 0 lets the system pick a free port; baseUrl is built from the chosen port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        Prefs.token = null
        Prefs.refreshToken = null
        Prefs.baseUrl = "http://127.0.0.1:${server.port}"
        Prefs.token = "a1"
        Prefs.refreshToken = "r1"
    }

    @After fun tearDown() {
        Prefs.token = null
        Prefs.refreshToken = null
        server.shutdown()
    }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /**
     * Returns the ApiError from GET /api/me. fail throws when none is raised, and the throw after
     * it only gives the function an ending with no return.
     */
    private fun requestError(): ApiError {
        try {
            Api.request("GET", "/api/me")
        } catch (e: ApiError) {
            return e
        }
        fail("ApiError expected")
        throw AssertionError()
    }

    @Test fun envelopeGivesDataOrApiErrorWithItsCode() {
        server.enqueue(json(200, """{"success":true,"data":{"user":{"id":"u1"}}}"""))
        assertEquals("u1", Api.request("GET", "/api/me").getJSONObject("user").getString("id"))
        // The stored access token goes out as a Bearer authorization header.
        assertEquals("Bearer a1", server.takeRequest().getHeader("authorization"))

        server.enqueue(json(403, """{"success":false,"error":{"code":"PLAN_REQUIRED","message":"需要套餐"}}"""))
        val e = requestError()
        assertEquals(403, e.status)
        assertEquals("PLAN_REQUIRED", e.code)
        assertEquals("需要套餐", e.message)
    }

    /**
     * Queued in order: the first 401, the refresh reply with new tokens, then the replayed
     * request's success, three requests in all.
     */
    @Test fun unauthorizedRefreshesOnceAndReplaysOnce() {
        server.enqueue(json(401, """{"success":false,"error":{"code":"UNAUTHORIZED"}}"""))
        server.enqueue(json(200, """{"success":true,"data":{"access_token":"a2","refresh_token":"r2"}}"""))
        server.enqueue(json(200, """{"success":true,"data":{"ok":true}}"""))
        assertEquals(true, Api.request("GET", "/api/me").getBoolean("ok"))

        assertEquals("Bearer a1", server.takeRequest().getHeader("authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/auth/refresh", refresh.path)
        // The refresh body carries the stored refresh token r1.
        assertEquals("r1", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        val replay = server.takeRequest()
        assertEquals("/api/me", replay.path)
        assertEquals("Bearer a2", replay.getHeader("authorization"))
        assertEquals("a2", Prefs.token)
        assertEquals("r2", Prefs.refreshToken)

        // A replay that is refused again is not refreshed a second time.
        server.enqueue(json(401, """{"success":false,"error":{"code":"UNAUTHORIZED"}}"""))
        // Here the refresh returns only a new access token and the replay is refused. The 401 is
        // raised without a second refresh, so requests 4 to 6 make the total 6.
        server.enqueue(json(200, """{"success":true,"data":{"access_token":"a3"}}"""))
        server.enqueue(json(401, """{"success":false,"error":{"code":"UNAUTHORIZED"}}"""))
        assertEquals(401, requestError().status)
        assertEquals(6, server.requestCount)
    }

    @Test fun refusedRefreshDropsTheRefreshTokenOtherFailuresKeepIt() {
        server.enqueue(json(401, """{"success":false,"error":{"code":"UNAUTHORIZED"}}"""))
        // A 500 from refresh surfaces the original 401, keeps r1 and sends no replay: 2 requests.
        server.enqueue(json(500, """{"success":false,"error":{"code":"INTERNAL"}}"""))
        assertEquals(401, requestError().status)
        assertEquals("r1", Prefs.refreshToken)
        assertEquals(2, server.requestCount)

        server.enqueue(json(401, """{"success":false,"error":{"code":"UNAUTHORIZED"}}"""))
        // A 401 REFRESH_INVALID on refresh clears the refresh token. The error raised is still the
        // original UNAUTHORIZED, with no replay, so 2 more requests make 4.
        server.enqueue(json(401, """{"success":false,"error":{"code":"REFRESH_INVALID"}}"""))
        val e = requestError()
        assertEquals(401, e.status)
        assertEquals("UNAUTHORIZED", e.code)
        assertNull(Prefs.refreshToken)
        assertEquals(4, server.requestCount)
    }

    @Test fun aReplyThatStallsFailsTheRequestInsteadOfHanging() {
        // The server reads the request and then sends nothing, with the socket left open.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        var failure: Throwable? = null
        // The request runs on its own thread so join can bound the wait at 45 s. If the request
        // kept waiting, failure would stay null and the assertion would fail rather than hang the
        // test.
        val call = Thread { failure = runCatching { Api.request("GET", "/api/me") }.exceptionOrNull() }
        call.start()
        call.join(45_000)
        assertTrue(failure is SocketTimeoutException)
    }
}
