/*
 * Routes service mute and hang-up requests to the call engine; hang-up then passes the
 * conversation id to the close callback.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.State
import vip.goldclaw.clawdesk.voice.VoiceCallEngine
import vip.goldclaw.clawdesk.voice.VoiceCallService

/** Service controls (mute/end) routed to the call engine. */
private class VoiceCallControls(
    private val engine: VoiceCallEngine,
    private val latestOnClose: State<(String?) -> Unit>,
) : VoiceCallService.Controls {
    override fun toggleMute() = engine.toggleMute()
    override fun hangUp() {
        // Read before hangUp runs, so the callback gets the id from before the hang-up.
        val sid = engine.serverConversationId
        engine.hangUp()
        latestOnClose.value(sid)
    }
}
