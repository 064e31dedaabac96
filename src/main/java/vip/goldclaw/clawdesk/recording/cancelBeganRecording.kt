/*
 * Cancels the recording of a started DTO, returning failures as a Result.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun cancelBeganRecording(dto: LiveRecDTO): Result<Unit> = runCatching { RecordingApi.cancel(dto.id) }
