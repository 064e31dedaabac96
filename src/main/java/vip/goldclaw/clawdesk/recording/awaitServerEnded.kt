/*
 * Delegates to LiveRecorder.serverEnded and adds no error handling of its own.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun awaitServerEnded() {
    LiveRecorder.serverEnded()
}
