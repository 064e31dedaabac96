/*
 * Plays the computer's side over plain HTTP and the phone's side through the UI. It starts a QR
 * login on the server, answers the scanner activity the app launches with that QR's url, confirms
 * on the phone, then reads the login status as the computer would. call sends an optional JSON
 * body and returns the "data" object of the reply.
 */
package vip.goldclaw.clawdesk.jobs

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings 扫码登录电脑; the scanner's result (a computer's login QR) is scanned, confirmed, and the computer is signed in. */
@RunWith(RobolectricTestRunner::class)
class ScanLoginJobTest : JobTest() {
    private val http = OkHttpClient()
    /**
     * A reply with no body or no "data" object throws here and fails the test.
     */
    private fun call(method: String, path: String, body: JSONObject? = null) = http.newCall(
        Request.Builder().url(server.baseUrl + path).method(method, body?.toString()?.toRequestBody()).build()
    ).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }

    @Test fun signsInAComputer() {
        // The reply supplies the url fed to the scanner and the id and code used for the final
        // status check.
        val qr = call("POST", "/api/auth/qr/start", JSONObject().put("device_name", "办公室电脑"))
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("设置")[0].performClick()
        compose.waitForIdle()
        // The Settings list is scrolled until the row is on screen before it is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("扫码登录电脑"))
        compose.onNodeWithText("扫码登录电脑").performClick()
        compose.waitForIdle()

        val shadow = shadowOf(compose.activity)
        // The app's scanner is not run: its started intent is taken and answered on the UI thread
        // with RESULT_OK and a SCAN_RESULT extra holding the QR url.
        val scan = shadow.nextStartedActivityForResult
        compose.runOnUiThread {
            shadow.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr.getString("url")))
        }
        waitForText("登录电脑")
        waitForText("在「办公室电脑」上登录钳多多", substring = true)
        compose.onNodeWithText("登录电脑").performClick()
        waitForText("已在「办公室电脑」上登录")
        // A confirmed login must also carry the tokens the computer signs in with.
        val status = call("GET", "/api/auth/qr/${qr.getString("id")}?code=${qr.getString("code")}")
        assertEquals("confirmed", status.getString("status"))
        check(status.has("tokens"))
    }
}
