package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.net.Api

@Composable
private fun QueuedBubble(
    text: String,
    attachmentCount: Int,
    state: String,
    snapshot: Api.ProcessSnapshot?,
    statusOverride: String? = null,
    onStopAndSend: (() -> Unit)?,
    stopping: Boolean,
    busy: Boolean,
    onKeepLocal: (() -> Unit)?,
    onVerify: (() -> Unit)?,
    onRecall: () -> Unit,
) {
    // Theme colours are read here because the drawBehind lambda below runs outside composition and
    // cannot read MaterialTheme.
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // A "steered" bubble is drawn without the dashed outline and has no recall button.
    val steered = state == "steered"
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Capped at 300.dp wide and pushed to the right edge by the Column's End alignment.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(primary.copy(alpha = 0.14f))
                .drawBehind {
                    // The outline uses the same 20.dp radius as the clip, so the 5.dp-on, 4.dp-off
                    // dashes follow the rounded edge; the half of the stroke outside the clip is
                    // cut off.
                    if (!steered) {
                        drawRoundRect(
                            color = primary.copy(alpha = 0.55f),
                            cornerRadius = CornerRadius(20.dp.toPx()),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                            ),
                        )
                    }
                },
        ) {
            // Empty text falls back to a fixed placeholder so the bubble is never blank.
            Text(
                text.ifEmpty { "请看我发的文件" },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                fontSize = 17.sp * LocalChatFontScale.current,
            )
        }
        Row(
            modifier = Modifier.padding(end = 4.dp, top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any state not listed, including "steered", gets the queued label, which mentions the
            // attachment count only when it is above zero.
            val defaultLabel = when (state) {
                "held" -> "处理暂停，请撤回后重试"
                "retained" -> "未发送 · 已保存"
                "draft" -> "等待原任务编号"
                "dispatching" -> "正在准备处理"
                "submitting" -> "正在确认排队"
                "running" -> "正在处理"
                "rejected" -> "排队未成功，请撤回后重试"
                "conflict" -> "请求编号冲突，请联系客服确认"
                "failed" -> "处理未完成，请检查结果后重试"
                "completed_pending_cleanup" -> "任务已完成，本地清理待重试"
                "cancelled_pending_cleanup" -> "服务器已撤回，本地清理待重试"
                "retained_edit_backup" -> "本地备份已保存，撤回待确认"
                "restore_composer" -> "消息未发送，正在恢复输入"
                "retained_unknown" -> if (onVerify == null) {
                    "保存状态未知 · 请联系客服核对"
                } else {
                    "保存状态未知 · 本地已保留"
                }
                else -> if (attachmentCount > 0) "已排队 · 带 $attachmentCount 个附件"
                    else "已排队 · 下一轮处理"
            }
            // A non-null statusOverride replaces the state label entirely.
            Text(
                statusOverride ?: defaultLabel,
                color = onSurfaceVariant, fontSize = 12.sp,
            )
            // "停止上一条,立即发送" is offered only when the caller passes onStopAndSend.
            if (onStopAndSend != null) {
                // Only the stopping flag disables this button; busy does not, unlike the other
                // actions.
                TextButton(
                    onClick = onStopAndSend, enabled = !stopping,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (stopping) "正在停止…" else "停止上一条,立即发送",
                        color = if (stopping) onSurfaceVariant else primary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The button label comes from KeepLocalLabel, which gets the same busy and state
            // values.
            if (onKeepLocal != null) {
                TextButton(
                    onClick = onKeepLocal, enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    KeepLocalLabel(
                        busy = busy,
                        state = state,
                        primary = primary,
                    )
                }
            }
            if (onVerify != null) {
                TextButton(
                    onClick = onVerify, enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (busy) "正在核对…" else "核对保存状态",
                        color = primary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The same onRecall callback serves three labels: acknowledge for "failed", retry
            // cleanup for the two pending-cleanup states, and recall for every other state.
            if (!steered) {
                // States in which recall stays disabled.
                val recallBusy = state == "dispatching" ||
                    state == "running" ||
                    state == "submitting" ||
                    state == "conflict" ||
                    state == "retained_edit_backup" ||
                    state == "retained_unknown"
                TextButton(
                    onClick = onRecall, enabled = !busy && !recallBusy,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (state == "failed") "知道了"
                        else if (state == "cancelled_pending_cleanup" ||
                            state == "completed_pending_cleanup"
                        ) "重试清理" else "撤回",
                        color = primary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The timeline appears only when a snapshot exists; its second argument is true only in
        // the "running" state.
        snapshot?.let { ProcessTimeline(it, state == "running") }
    }
}
