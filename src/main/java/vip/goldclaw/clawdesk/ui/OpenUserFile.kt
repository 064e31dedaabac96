package vip.goldclaw.clawdesk.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.ApiError

// 下载附件到缓存后交给内置预览打开
private suspend fun openUserFile(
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
