/*
 * Reloads the recorder's settings when the staleness check calls for it, then checks server
 * liveness.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

private suspend fun refreshOnForeground() {
    if (LiveEntry.shouldReloadSettings(LiveRecorder.settings != null, LiveRecorder.settingsLoadedAt, System.currentTimeMillis())) {
        LiveRecorder.loadSettings()
    }
    // Skipped if the coroutine was cancelled while settings were loading.
    if (currentCoroutineContext().isActive) LiveRecorder.checkServerLive()
}
