/*
 * Renders a danger-tinted settings row with a chevron. A tap only assigns "deleteAccount" to the
 * shared AppStore's settingsPage and does nothing else.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vip.goldclaw.clawdesk.AppStore

/**
 * 设置主页「注销账号」危险色文字行 —— 点 → setSettingsPage("deleteAccount")。
 *   DeleteAccountRow(danger, store)() 调。
 */
class DeleteAccountRow(
    private val danger: Color,
    private val store: AppStore,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(Icons.Outlined.PersonRemove, "注销账号", showArrow = true,
            tint = danger) { store.settingsPage = "deleteAccount" }
    }
}
