/*
 * Fetches the recording list, giving null instead of throwing on failure.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun fetchLiveList(): List<LiveRecDTO>? = runCatching { RecordingApi.list() }.getOrNull()
