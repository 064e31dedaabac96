/*
 * Fetches the live state for dto once, passing null as the second argument; any thrown failure
 * yields null.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

/** 拉一次 live()，失败退化 null。 */
private class FinishPendingState(private val dto: LiveRecDTO) {
    suspend operator fun invoke(scope: CoroutineScope): LiveState? =
        runCatching { RecordingApi.live(dto.id, null) }.getOrNull()
}
