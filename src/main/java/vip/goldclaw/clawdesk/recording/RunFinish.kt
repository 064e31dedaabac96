/*
 * Suspends until the shared recorder's finish call returns.
 */
package vip.goldclaw.clawdesk.recording

private suspend fun runFinish() {
    LiveRecorder.finish()
}
