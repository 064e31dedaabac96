/*
 * Wraps the plan card in one untitled settings group that has a single row and a fixed description
 * about token-based quota and monthly reset.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.net.Api

private class PlanGroupItem(
    private val plan: Api.Plan?,
    private val quota: Double?,
    private val st: PlanState,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        SettingsGroup(
            null,
            description = "算力按模型实际处理的 token 数计算。每月到重置时间恢复为套餐额度,未用完的部分不结转。",
            rows = listOf<@Composable () -> Unit>({
                // The constructor values go straight to PlanCardContent, so a null plan or quota
                // reaches it unchanged.
                PlanCardContent(plan = plan, quota = quota, st = st)
            }),
        )
    }
}
