package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.recording.LiveRecorder

/**
 * Suspends until recorder.finish returns, so callers need a coroutine scope.
 */
private suspend fun finishRecording(recorder: LiveRecorder) {
    recorder.finish()
}
