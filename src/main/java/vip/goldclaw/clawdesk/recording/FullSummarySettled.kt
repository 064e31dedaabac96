/*
 * Fetches the settled recording's detail and returns its conversationId, or null if the request
 * throws.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

private class FullSummarySettled(private val settled: LiveSummaryFollow.Settled) {
    suspend operator fun invoke(scope: CoroutineScope): String? =
        runCatching { RecordingApi.detail(settled.id).conversationId }.getOrNull()
}
