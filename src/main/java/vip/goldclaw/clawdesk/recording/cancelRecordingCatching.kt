/*
 * Cancels the given recording, reporting success or failure through a Result.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun cancelRecordingCatching(rec: LiveRecDTO): Result<Unit> = runCatching { RecordingApi.cancel(rec.id) }
