/*
 * Drives one pending attachment through prepare, then upload, both on the IO dispatcher, and
 * writes each outcome into that item by localId. Results are thrown away whenever authGeneration
 * or the session changed in the meantime.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 把一个待发附件做完：在 IO 线程准备 → 上传 → 回填服务器 id。
 * 只改动这一项附件的状态；认证代次或会话已变时放弃结果。
 */
internal suspend fun AppStore.attachAttachmentJob(
    gen: Int,
    session: Api.FollowupSession,
    item: PendingAttachment,
    prepare: suspend () -> PreparedAttachment,
) {
    val prepared = withContext(Dispatchers.IO) { attachPrepared(prepare) } ?: run {
        updateAttachment(item.localId) { it.copy(error = "读不到这个文件") }
        return
    }
    // Rechecked after the IO hop; a stale result is dropped without setting an error.
    if (gen != authGeneration || !Api.isSessionCurrent(session)) return
    if (pending.none { it.localId == item.localId }) return // 处理途中被移除
    // Empty bytes are rejected here, before any upload is attempted.
    if (prepared.bytes.isEmpty()) {
        updateAttachment(item.localId) { it.copy(error = "这个文件是空的") }
        return
    }
    updateAttachment(item.localId) {
        it.copy(name = prepared.name, mime = prepared.mime, thumb = prepared.thumb)
    }
    val up = withContext(Dispatchers.IO) { attachUpload(prepared, session) }
    if (gen != authGeneration || !Api.isSessionCurrent(session)) return
    up.onSuccess { uploaded ->
        updateAttachment(item.localId) { it.copy(fileId = uploaded.id) }
    }.onFailure { e ->
        updateAttachment(item.localId) {
            // Failures that are not ApiError get the generic upload-failed message.
            it.copy(error = (e as? ApiError)?.message ?: "上传失败")
        }
    }
}
