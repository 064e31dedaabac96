/*
 * Builds the subscription settings row and picks its value text from the plan state and the active
 * flag; tapping sets the store's settings page to "subscription".
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

// 订阅入口：有套餐数据时，激活状态显示套餐名，否则显示"未订阅"。
@Composable
private fun SettingsScreenSubscriptionContent(
    active: Boolean,
    store: AppStore,
    planState: MutableState<Api.Plan?>,
) {
    val value = when {
        // While the plan state is null the value stays empty rather than showing "未订阅".
        planState.value == null -> ""
        // An active plan shows its name, and a null planName falls back to "未订阅".
        active -> planState.value?.planName ?: "未订阅"
        else -> "未订阅"
    }
    SettingsRow(
        icon = Icons.Outlined.CreditCard,
        title = "订阅",
        value = value,
        showArrow = true,
        onClick = remember(store) { { store.settingsPage = "subscription" } },
    )
}
