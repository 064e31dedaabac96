/*
 * Renders the plan card body from a nullable plan, an optional monthly quota and a PlanState.
 * While the plan is null, only the title line shows, with a failure or placeholder text taken from
 * st.failed.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.net.Api

/**
 * 套餐用量卡（PlanGroupItem 的卡片）：套餐名、剩余算力 / 每月额度 [quota]（进度条）与额度重置日期。
 * 只有 status == "active" 的套餐显示套餐名与额度。
 */
@Composable
internal fun PlanCardContent(plan: Api.Plan?, quota: Double?, st: PlanState) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            when {
                plan == null -> if (st.failed) "套餐加载失败" else "…"
                st.active -> plan.planName ?: "已订阅"
                else -> "未订阅"
            },
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        )
        if (plan != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Credits and quota are multiplied by 10000 before formatting, so 1.5 credits is
                // passed as 15000.
                Text("剩余算力 ${formatComputeWan(plan.credits * 10000)}", fontSize = 14.sp)
                if (st.active && quota != null && quota > 0) {
                    Text("每月 ${formatComputeWan(quota * 10000)}", color = ink3(), fontSize = 14.sp)
                }
            }
            // The same guard as the quota label keeps a null or zero quota out of the division,
            // and progress is credits / quota clamped to 0..1, so 30/100 gives 0.3 and 150/100
            // gives 1.
            if (st.active && quota != null && quota > 0) {
                LinearProgressIndicator(
                    progress = { (plan.credits / quota).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = fill2(),
                )
            }
            // The reset line appears only when cycleEndsAt is non-null.
            plan.cycleEndsAt?.let { Text("${dateText(it)} 重置额度", color = ink3(), fontSize = 12.5.sp) }
        }
    }
}
