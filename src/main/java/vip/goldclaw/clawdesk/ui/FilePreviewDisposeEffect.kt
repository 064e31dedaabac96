/*
 * Holds a file preview's audio inputs as a function object that DisposableEffect can take as its
 * effect body. When invoked with the effect scope, it forwards every captured value, plus that
 * scope, to disposeFilePreviewState and returns the resulting cleanup.
 */
package vip.goldclaw.clawdesk.ui

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

internal class FilePreviewDisposeEffect(
    private val attributes: AudioAttributes,
    private val file: File,
    private val positionState: MutableIntState,
    private val playerState: MutableState<MediaPlayer?>,
    private val audioManager: AudioManager,
    private val focusRequest: AudioFocusRequest,
    private val errorState: MutableState<AudioState.Failed?>,
    private val durationState: MutableIntState,
    private val noteState: MutableState<String?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Argument order must match disposeFilePreviewState's parameters, because positionState and
     * durationState share one type and a swap would still compile.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = disposeFilePreviewState(
        attributes,
        file,
        positionState,
        playerState,
        audioManager,
        focusRequest,
        errorState,
        durationState,
        noteState,
        scope,
    )
}
