/*
 * Opens an attachment card by downloading the file through attachmentDownloadTask, then either
 * hands a PreviewFile to onOpen or writes a message into error.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/** 后台下载附件,清 busy 标志,完成后回调 onOpen 或设错误。 */
internal suspend fun attachmentCardOpenTask(
    context: Context,
    uid: Int,
    index: Int,
    attachment: Api.MailAttachment,
    folder: String?,
    busy: MutableState<Boolean>,
    onOpen: (PreviewFile) -> Unit,
    error: MutableState<String>
) {
    val result = attachmentDownloadTask(context, uid, index, attachment, folder)
    // busy is reset on both outcomes, and before onOpen runs.
    busy.value = false
    result.onSuccess { file ->
        onOpen(
            PreviewFile(
                name = attachment.filename,
                path = file.path,
                mime = attachment.contentType,
                previewPath = "/api/mailbox/messages/$uid/attachments/$index/preview.pdf?folder=${folder ?: "inbox"}"
            )
        )
    }
    // Only an ApiError's message reaches the user; any other failure shows the fixed
    // download-failed text.
    result.onFailure { e -> error.value = (e as? ApiError)?.message ?: "附件下载失败" }
}
