package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult
import vip.goldclaw.clawdesk.KeepAwake
import vip.goldclaw.clawdesk.voice.VoiceCallEngine

/** Hangs up the [vip.goldclaw.clawdesk.voice.VoiceCallEngine] and clears the in-call flag
 *  when the call screen leaves composition, so the mic/connection don't outlive it. */
class VoiceCallDisposeEffect(private val engine: VoiceCallEngine) : DisposableEffectResult {
    override fun dispose() {
        engine.hangUp()
        // Cleared only after hangUp returns, so the screen stays awake until teardown finishes.
        KeepAwake.inCall = false
    }
}
