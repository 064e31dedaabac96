/*
 * Suspending wrapper that asks the recorder to finish; call it from a coroutine.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.recording.LiveRecorder

internal suspend fun finishRecording(rec: LiveRecorder) {
    rec.finish()
}
