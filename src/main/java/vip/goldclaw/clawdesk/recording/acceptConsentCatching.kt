/*
 * Accepts consent for the given version, capturing any failure in a Result.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun acceptConsentCatching(version: String?): Result<Unit> = runCatching { RecordingApi.acceptConsent(version) }
