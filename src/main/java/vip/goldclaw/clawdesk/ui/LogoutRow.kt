/*
 * Renders a danger-tinted settings row with no value text. A tap only sets the confirmLogout state
 * passed in by the caller to true and does not log out itself.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** 设置主页「退出登录」危险色文字行 —— 点 → 弹二次确认(confirmLogout=true)。
 *   LogoutRow(danger, confirmLogout)() 调。 */
class LogoutRow(
    private val danger: Color,
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Nothing here sets the flag back to false, so clearing it is up to whoever owns the
        // MutableState.
        SettingsRow(Icons.AutoMirrored.Outlined.Logout, "退出登录",
            tint = danger) { confirmLogout.value = true }
    }
}
