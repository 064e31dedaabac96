/*
 * Imports a picked file as a recording: the copy step yields a byte count that gates the upload,
 * and the upload yields ids or an error. Results go to the shared LiveRecorder fields (upload,
 * settings) rather than being returned.
 */
package vip.goldclaw.clawdesk.recording

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 导入的协程:先拷到 tmp,再上传,结束时总会清理 tmp。
 * 每个异步返回后都校验 myEpoch 与当前 epoch 以及 importCancelled,
 * 不匹配就丢弃结果,不再更新上传状态。
 */
internal suspend fun CoroutineScope.importFileTask(
    myEpoch: Int,
    resolver: ContentResolver,
    uri: Uri,
    tmp: File,
    name: Ref.ObjectRef<String>,
    mime: String,
    key: String,
) {
    try {
        val copied = withContext(Dispatchers.IO) { ImportCopy(resolver, uri, tmp).invoke(this) }
        if (myEpoch != LiveRecorder.epoch || LiveRecorder.importCancelled) return@importFileTask
        copied.exceptionOrNull()?.let {
            LiveRecorder.upload = LiveRecorder.UploadState(name.element, 0.0, false, "读不到这个文件:" + it.message)
            return@importFileTask
        }
        val bytes = copied.getOrThrow()
        // A non-null message from sizeProblem ends the import with progress 0, before any upload.
        RecordingUploadPlan.sizeProblem(bytes, LiveRecorder.uploadMaxBytes)
            ?.let { LiveRecorder.upload = LiveRecorder.UploadState(name.element, 0.0, false, it); return@importFileTask }
        val res = withContext(Dispatchers.IO) { ImportUpload(tmp, name, mime, key, myEpoch).invoke(this) }
        if (myEpoch != LiveRecorder.epoch || LiveRecorder.importCancelled) return@importFileTask
        res.onSuccess { r ->
            LiveRecorder.upload = LiveRecorder.UploadState(name.element, 1.0, true, null, r.id, r.conversationId)
            LiveRecorder.followFullSummary(r.id, r.conversationId)
            // A null store skips the refresh.
            LiveRecorder.store?.refreshConversations()
        }
        res.exceptionOrNull()?.let { e ->
            val ae = e as? RecordingApiError
            // If settings is null, the safe call keeps it null.
            if (ae?.code == "RECORDING_CONSENT_REQUIRED") LiveRecorder.settings = LiveRecorder.settings?.copy(consentRequired = true)
            // The message comes from the API error first, then the exception, then the fixed
            // fallback.
            LiveRecorder.upload = LiveRecorder.UploadState(name.element, 0.0, false, ae?.message ?: e.message ?: "上传失败")
        }
    } finally {
        // NonCancellable lets the delete finish during cancellation, and the finally block also
        // covers the early returns.
        withContext(NonCancellable + Dispatchers.IO) { ImportDeleteTmp(tmp).invoke(this) }
    }
}
