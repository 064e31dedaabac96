/*
 * Shows a read-only settings row. Its value is maskedPhone applied to store.account, or a dash
 * when account is null. No tap handler is passed.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore

/**
 * 设置主页账号分组的手机号行(只读,显示打码后的号码,无账号时显示 "—")。
 *   PhoneRow(store)() 调。
 */
class PhoneRow(
    private val store: AppStore,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(Icons.Outlined.Phone, "手机号",
            value = store.account?.let { maskedPhone(it) } ?: "—")
    }
}
