/*
 * Fetches a recording's live state without an expected id, yielding null on any failure.
 */
package vip.goldclaw.clawdesk.recording

private suspend fun fetchQuickState(id: String): LiveState? = try {
    RecordingApi.live(id, null)
} catch (e: Throwable) { null }
