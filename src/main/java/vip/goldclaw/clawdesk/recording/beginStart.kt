/*
 * Starts a "mic" recording keyed by liveRequestKey, wrapping failures in a Result.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun beginStart(conversationId: String?): Result<LiveRecDTO> = runCatching { RecordingApi.start(RecordingUploadPlan.liveRequestKey(), conversationId, "mic") }
