/*
 * Overwrites LiveRecorder.upload's progress with ratio, but only while the epoch matches the one
 * captured at creation and the upload exists, is not done and has no error.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

internal class ImportProgress(
    private val myEpoch: Int,
    private val ratio: Double,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // 会话代号已变 → 不再写进度
        if (myEpoch == LiveRecorder.epoch && LiveRecorder.upload != null && !LiveRecorder.upload!!.done &&
            LiveRecorder.upload?.error == null
        ) {
            LiveRecorder.upload = LiveRecorder.upload?.copy(progress = ratio)
        }
    }
}
