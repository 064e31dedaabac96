/*
 * Sends a mail from the compose state on the IO dispatcher and wraps any exception in a failed
 * Result.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** 在 IO 上发送邮件,结果包成 Result。 */
internal suspend fun sendMailTask(
    recipients: List<String>,
    draft: ComposeDraft,
    subject: MutableState<String>,
    content: MutableState<String>,
    cc: MutableState<String>,
    bcc: MutableState<String>
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Only the subject is trimmed. The cc and bcc text goes through PendingActions.addresses,
        // and the forward fields come from draft.
        Api.sendMail(
            to = recipients,
            subject = subject.value.trim(),
            content = content.value,
            cc = vip.goldclaw.clawdesk.cards.PendingActions.addresses(cc.value),
            bcc = vip.goldclaw.clawdesk.cards.PendingActions.addresses(bcc.value),
            forwardUid = draft.forwardUid,
            forwardFolder = draft.forwardFolder
        )
    }
}
