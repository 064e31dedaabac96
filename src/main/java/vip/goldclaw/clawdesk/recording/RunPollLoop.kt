/*
 * Suspends for as long as the shared recorder's poll loop runs.
 */
package vip.goldclaw.clawdesk.recording

private suspend fun runPollLoop() {
    LiveRecorder.pollLoop()
}
