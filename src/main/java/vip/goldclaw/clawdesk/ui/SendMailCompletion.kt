/*
 * Runs sendMailTask, then resets sending and reports the outcome: onSent on success, a message in
 * error on failure.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.ApiError

/** 调 sendMailTask(...)、清 sending 标志、处理结果(onSent 成功 / error 失败)。 */
internal suspend fun sendMailCompletion(
    recipients: List<String>,
    draft: ComposeDraft,
    subject: MutableState<String>,
    content: MutableState<String>,
    cc: MutableState<String>,
    bcc: MutableState<String>,
    sending: MutableState<Boolean>,
    onSent: () -> Unit,
    error: MutableState<String>
) {
    val result = sendMailTask(recipients, draft, subject, content, cc, bcc)
    // The reset comes first, so sending is false on both outcomes and before onSent runs.
    sending.value = false
    result.onSuccess { onSent() }
    result.onFailure { e -> error.value = (e as? ApiError)?.message ?: "发送失败,请稍后重试" }
}
