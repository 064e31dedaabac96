/*
 * Drives the login screen's sendCode and doLogin against a loopback MockWebServer, with plain test
 * fields standing in for the screen state that the callbacks set. Prefs is pointed at the server,
 * and its tokens are cleared before and after each test. sendCode checks the phone, posts it with
 * scene login, and on success clears the code, enters the code step and starts a 60-second
 * countdown. doLogin needs six digits, stores the tokens and account only on success, and clears
 * the code after a wrong one.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs

/** Asking for a login code and logging in with it, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class LoginSmsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and queued
     * replies do not carry over.
     */
    private val server = MockWebServer()
    /**
     * These fields mirror screen state. The setter lambdas passed to sendCode and doLogin write
     * them, so the assertions read what the screen would show.
     */
    private var busy = false
    private var error: String? = null
    private var notRegistered = false
    /**
     * Starts non-empty so the test can see that a successful send clears it.
     */
    private var code = "123"
    private var codeStep = false
    private val countdown = SmsCountdown()

    @Before fun setUp() {
        server.start()
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        // Cleared so each test starts logged out; the login test checks that the token is still
        // null after a failed attempt.
        Prefs.token = null
        Prefs.refreshToken = null
        Prefs.baseUrl = server.url("/").toString()
    }

    @After fun tearDown() {
        Prefs.token = null
        Prefs.refreshToken = null
        server.shutdown()
    }

    /**
     * Queues one canned reply; replies are handed out in the order they were queued.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun send(phone: String) = runBlocking {
        // busy is passed by value, together with a setter for each piece of state. The runBlocking
        // scope is passed in, so anything sendCode launches in it finishes before the assertions
        // run.
        sendCode(this, phone, busy, { busy = it }, { error = it }, { notRegistered = it }, countdown, { code = it }, { codeStep = it })
    }

    @Test fun sendCodeChecksThePhoneThenStartsTheCountdownOrFlagsAnUnknownNumber() {
        send("1381234")                        // invalid: nothing is sent
        assertEquals(0, server.requestCount)

        // A 404 carrying PHONE_NOT_REGISTERED sets the flag and the error text, but must neither
        // enter the code step nor start the countdown.
        reply(404, """{"success":false,"error":{"code":"PHONE_NOT_REGISTERED","message":"x"}}""")
        send("13812345678")
        assertTrue(notRegistered)
        assertEquals("这个手机号还没有账号", error)
        assertFalse(codeStep)
        assertEquals(0, countdown.secondsLeft)
        // takeRequest returns the one request the valid number produced, because the invalid send
        // made none.
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("13812345678", sent.getString("phone"))
        assertEquals("login", sent.getString("scene"))

        reply(200, """{"success":true,"data":{}}""")
        send("13812345678")
        assertFalse(busy)
        assertNull(error)
        assertFalse(notRegistered)
        assertTrue(codeStep)
        // The code is reset to empty, so an old entry is not carried into the code step.
        assertEquals("", code)
        assertEquals(60, countdown.secondsLeft)
    }

    @Test fun loginStoresTheSessionOnlyOnSuccessAndClearsAWrongCode() {
        var loggedIn = 0
        fun login(c: String) = runBlocking {
            // The phone number is fixed and the countdown is shared with the test. The success
            // callback only counts logins.
            doLogin(this, c, busy, { busy = it }, { error = it }, { code = it }, "13812345678", countdown, null, { loggedIn++ }, FocusRequester())
        }
        // Started before the attempts, so the test can see that a failed login leaves it running
        // and a successful one resets it to 0.
        countdown.start(60)
        login("12345")                          // not six digits: nothing is sent
        assertEquals(0, server.requestCount)

        reply(400, """{"success":false,"error":{"code":"SMS_CODE_INVALID","message":"验证码错误"}}""")
        login("111111")
        assertEquals("验证码错误", error)
        assertEquals("", code)
        assertEquals(0, loggedIn)
        assertNull(Prefs.token)
        assertEquals(60, countdown.secondsLeft)

        reply(200, """{"success":true,"data":{"access_token":"t1","refresh_token":"r1","user":{"phone":"13812345678"}}}""")
        login("222222")
        assertEquals(1, loggedIn)
        assertEquals("t1", Prefs.token)
        assertEquals("13812345678", Prefs.account)
        assertEquals(0, countdown.secondsLeft)
        // Skips the request from the wrong-code attempt; the five-digit try sent nothing.
        server.takeRequest()
        assertEquals("222222", JSONObject(server.takeRequest().body.readUtf8()).getString("code"))
    }
}
