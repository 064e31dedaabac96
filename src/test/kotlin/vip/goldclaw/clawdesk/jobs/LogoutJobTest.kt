/*
 * Logs out from settings, then checks that the login page shows, Prefs.token clears and the server
 * holds no access or refresh token for the user.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs

/** 设置 → 退出登录 → 退出 returns to the login page and the stand-in revokes the session's tokens. */
@RunWith(RobolectricTestRunner::class)
class LogoutJobTest : JobTest() {
    @Test fun logoutReturnsToLoginAndRevokesTheSession() {
        openSettings()
        tapRow("退出登录")
        compose.onNodeWithText("退出").performClick()
        waitForText("获取验证码")
        compose.waitUntil(5_000) { Prefs.token == null }
        synchronized(server.lock) {
            // Counts by identity (===) against this user: access entries keep the user as the
            // first of a pair, refresh entries keep the user itself.
            assertEquals(0, server.accessTokens.values.count { it.first === user })
            assertEquals(0, server.refreshTokens.values.count { it === user })
        }
    }
}
