/*
 * Shows the current plan name in a settings row with a credit-card icon.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.net.Api

internal class PlanNameRow(
    private val plan: Api.Plan?,
    private val st: PlanState,
) {
    @Composable
    operator fun invoke() {
        // A null plan shows …; an inactive st or a null planName shows 未订阅; otherwise planName is
        // shown.
        SettingsRow(Icons.Outlined.CreditCard, "当前套餐",
            value = if (plan == null) "…" else if (st.active) (plan.planName ?: "未订阅") else "未订阅")
    }
}
