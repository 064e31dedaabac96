/*
 * Cancels a recording by id and silently discards any failure.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun cancelRecording(id: String) {
    runCatching { RecordingApi.cancel(id) }
}
