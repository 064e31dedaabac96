package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult

import vip.goldclaw.clawdesk.update.AppUpdater
import vip.goldclaw.clawdesk.voice.Dictation
import vip.goldclaw.clawdesk.voice.VoicePlayer

/** Cancels dictation and clears the shared dictating/recording flags when the effect is disposed. */
internal class DictationDisposable(
  private val dictation: Dictation,
  private val updater: AppUpdater,
) : DisposableEffectResult {
  override fun dispose() {
    // Both flags are reset unconditionally, whether or not a dictation was running when the effect
    // is disposed.
    dictation.cancel()
    VoicePlayer.dictating = false
    updater.recording = false
  }
}
