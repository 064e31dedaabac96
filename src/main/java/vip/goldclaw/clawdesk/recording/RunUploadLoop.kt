/*
 * Suspends for as long as the shared recorder's upload loop runs.
 */
package vip.goldclaw.clawdesk.recording

private suspend fun runUploadLoop() {
    LiveRecorder.uploadLoop()
}
