/*
 * Suspends until LiveRecorder.waitQuickSummary returns for this recording's id; exceptions
 * propagate uncaught.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

/** 等一次快速摘要。 */
private class FinalizeQuickSummary(private val dto: LiveRecDTO) {
    suspend operator fun invoke(scope: CoroutineScope) {
        LiveRecorder.waitQuickSummary(dto.id)
    }
}
