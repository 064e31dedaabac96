/*
 * Registers a phone number with no session. The flow enters the number, opens 注册, types a referral
 * code, requests an SMS code and types back the code the server issued. It then checks that the
 * server holds the new user with that referral code and that a token is stored. seed clears both
 * tokens so the app starts signed out.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs

/** A new phone registers by SMS code with a referral code and lands signed in, at the consent gate. */
@RunWith(RobolectricTestRunner::class)
class RegisterJobTest : JobTest(StandardTestDispatcher()) {
    private val newPhone = "13900139002"

    override fun seed() {
        Prefs.token = null
        Prefs.refreshToken = null
    }

    @Test fun registersWithReferral() {
        waitForText("获取验证码")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(newPhone)
        compose.onNodeWithText("注册").performClick()
        waitForText("创建账号")
        compose.waitForIdle()
        // The last editable field on the 创建账号 page takes the referral code checked at the end.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("INVITE42")
        compose.onAllNodesWithText("获取验证码").onLast().performClick()
        // The code exists only after the server issues it, and the later !! relies on this wait.
        compose.waitUntil(15_000) { server.lastCode(newPhone) != null }
        waitForText("输入验证码")
        compose.waitForIdle()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(server.lastCode(newPhone)!!)
        waitForText("同意并继续")
        val u = synchronized(server.lock) { server.usersByPhone[newPhone] }!!
        assertEquals("INVITE42", synchronized(server.lock) { u.extra["referral_code"] })
        check(Prefs.token != null)
    }
}
