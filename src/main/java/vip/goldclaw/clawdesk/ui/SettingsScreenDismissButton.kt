/*
 * Cancel button for the avatar options dialog; it only clears the shared flag that keeps the
 * options shown.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 头像选项弹窗的取消按钮。
@Composable
internal fun SettingsScreenDismissButton(
    avatarOptions: MutableState<Boolean>,
) {
    TextButton(onClick = remember { { avatarOptions.value = false } }) { Text("取消") }
}
