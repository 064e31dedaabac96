package vip.goldclaw.clawdesk.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.ApiError

// 下载附件到缓存后交给内置预览打开
internal suspend fun openUserFile(
    context: Context,
    att: MsgAttachment,
    busy: MutableState<Boolean>,
    onOpen: (PreviewFile) -> Unit,
    error: MutableState<String>,
) {
    // 只展示 ApiError 的信息，其余失败统一提示
    fun err(e: Throwable): String = (e as? ApiError)?.message ?: "下载失败"
    // This function only clears busy, on both success and failure, so the busy flag never stays
    // set after either outcome.
    runCatching {
        cacheAttachment(context, att)
    }.onSuccess { file ->
        busy.value = false
        // 有远端路径时一并传入预览路径
        onOpen(PreviewFile(att.name, file.path, null, att.remotePath?.let { attachmentPreviewPath(it) }))
    }.onFailure { e ->
        busy.value = false
        error.value = err(e)
    }
}

/** The server's PDF rendering of a file: its download path with "/download" swapped for "/preview.pdf". */
private fun attachmentPreviewPath(remotePath: String): String =
    remotePath.substringBefore('?').removeSuffix("/download") + "/preview.pdf"

/** Downloads the attachment into the chat cache once, by file id when it has one, else by its path. */
private suspend fun cacheAttachment(context: Context, att: MsgAttachment): java.io.File = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    att.fileId?.let { return@withContext cache(context, att.name, it) }
    val path = requireNotNull(att.remotePath) { "附件没有下载地址" }
    val target = cacheTarget(context, att.name, path.hashCode().toUInt().toString(16))
    if (!target.exists() || target.length() == 0L) vip.goldclaw.clawdesk.net.Api.downloadPath(path, target)
    target
}
