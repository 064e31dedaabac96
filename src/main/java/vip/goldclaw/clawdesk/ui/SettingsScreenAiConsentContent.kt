/*
 * Shows whether AI processing consent is recorded in the store; tapping only raises a flag that
 * asks for revoke confirmation and does not change consent itself.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.AppStore

// AI 处理同意：展示已同意/未同意，点击弹出撤回确认。
@Composable
internal fun SettingsScreenAiConsentContent(
    store: AppStore,
    confirmRevoke: MutableState<Boolean>,
) {
    // Any non-null consent version counts as consented, and its value is not inspected.
    val consented = store.aiConsentVersion != null
    SettingsRow(
        icon = Icons.Outlined.PanTool,
        title = "AI 处理同意",
        value = if (consented) "已同意" else "未同意",
        showArrow = true,
        onClick = remember { { confirmRevoke.value = true } },
    )
}
