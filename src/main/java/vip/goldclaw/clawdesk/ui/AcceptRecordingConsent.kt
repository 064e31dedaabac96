/*
 * Suspends while the recorder accepts consent, then stores the returned boolean in the shared
 * state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.recording.LiveRecorder

internal suspend fun acceptRecordingConsent(rec: LiveRecorder, consentAccepted: MutableState<Boolean>) {
    consentAccepted.value = rec.acceptConsent()
}
