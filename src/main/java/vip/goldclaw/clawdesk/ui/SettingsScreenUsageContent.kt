/*
 * Builds the usage settings row from the plan state; tapping sends the store to the "usage"
 * settings page.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

// 使用情况入口：值区显示剩余算力（credits × 10000）。
@Composable
private fun SettingsScreenUsageContent(
    store: AppStore,
    planState: MutableState<Api.Plan?>,
) {
    // Credits are multiplied by 10000 before formatting, so 3 credits are passed on as 30000; a
    // null plan leaves the value empty.
    val value = planState.value?.let { plan ->
        "剩余 ${formatComputeWan(plan.credits * 10000)}"
    } ?: ""
    SettingsRow(
        icon = Icons.Outlined.BarChart,
        title = "使用情况",
        value = value,
        showArrow = true,
        onClick = remember(store) { { store.settingsPage = "usage" } },
    )
}
