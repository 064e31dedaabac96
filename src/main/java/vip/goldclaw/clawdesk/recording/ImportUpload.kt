/*
 * Uploads tmp under name's current value with mime and key, polling LiveRecorder.importCancelled
 * and reporting progress; exceptions become a failed Result.
 */
package vip.goldclaw.clawdesk.recording

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 第二步：上传临时文件（进度回调经 scope 写 upload）。 */
internal class ImportUpload(
    private val tmp: File,
    private val name: Ref.ObjectRef<String>,
    private val mime: String,
    private val key: String,
    private val myEpoch: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<LiveRecDTO> = runCatching {
        RecordingApi.upload(
            tmp, name.element, mime, key, null, null,
            { LiveRecorder.importCancelled },
            { ratio ->
                // 带上会话代号——会话已重置就不再写进度
                LiveRecorder.scope.launch { ImportProgress(myEpoch, ratio.toDouble()).invoke(this) }
                // The callback returns at once; each ratio is written by a separate coroutine on
                // LiveRecorder.scope, so a write can run after the session has moved on, which
                // ImportProgress's epoch and state checks guard against.
                Unit
            },
        )
    }
}
