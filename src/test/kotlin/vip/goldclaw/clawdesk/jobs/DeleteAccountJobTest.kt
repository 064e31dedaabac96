/*
 * Deletes the account through the settings flow, using an SMS code read straight from the server.
 * It then checks that the login page shows and that the server has no user left for the phone.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 注销账号 → 获取验证码 → the SMS code → 确认注销 deletes the account and shows the login page. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountJobTest : JobTest() {
    @Test fun codeThenDeleteThenLogin() {
        openSettings()
        tapRow("注销账号")
        compose.onNodeWithText("注销").performClick()
        waitForText("确认注销")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(15_000) { synchronized(server.lock) { user.deletionCode } != null }
        // Types the server's code into the last editable field on screen.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(synchronized(server.lock) { user.deletionCode!! })
        compose.onNodeWithText("确认注销").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("确认注销").fetchSemanticsNodes().isEmpty() }
        // After deletion, 获取验证码 belongs to the login page.
        waitForText("获取验证码")
        assertNull(server.user(phone))
    }
}
