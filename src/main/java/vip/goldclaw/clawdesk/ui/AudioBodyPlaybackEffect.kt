/*
 * Tears down an audio preview when its DisposableEffect leaves composition: the player is stopped
 * and released, the shared state cleared, and audio focus abandoned.
 */
package vip.goldclaw.clawdesk.ui

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class AudioBodyPlaybackEffect(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
    private val audioManager: AudioManager,
    private val focus: AudioFocusRequest,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stopping may fail depending on the player's state; release regardless
        runCatching { player.stop() }
        player.release()
        // Nulling the state after release means readers of playerState see no player instead of a
        // released one.
        playerState.value = null
        audioManager.abandonAudioFocusRequest(focus)
    }
}
