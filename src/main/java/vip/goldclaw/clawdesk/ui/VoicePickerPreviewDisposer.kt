/*
 * Cleans up voice previews when the picker's effect is disposed: cancels the preview job and its
 * network call, stops the player only when a preview owns it, then deletes each cached preview
 * audio file.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import okhttp3.Call
import vip.goldclaw.clawdesk.voice.VoiceNote
import vip.goldclaw.clawdesk.voice.VoicePlayer

private class VoicePickerPreviewDisposer(
    private val previewCall: Array<Call?>,
    private val notes: SnapshotStateMap<String, VoiceNote>,
    private var previewJobDelegate: MutableState<kotlinx.coroutines.Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        previewJobDelegate.value?.cancel()
        previewCall[0]?.cancel()
        // Playback owned by any other caller is left running.
        if (VoicePlayer.playingOwner?.startsWith("voice-preview:") == true) VoicePlayer.stop()
        notes.values.forEach { File(it.path).delete() }
    }

}
