/*
 * Stops the VideoView held in the shared state when the effect is disposed; nothing happens if no
 * view is set.
 */
package vip.goldclaw.clawdesk.ui

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class FilePreviewVideoBodyDisposable(private val viewDelegate: MutableState<VideoView?>) : DisposableEffectResult {
    override fun dispose() {
        viewDelegate.value?.stopPlayback()
    }
}
