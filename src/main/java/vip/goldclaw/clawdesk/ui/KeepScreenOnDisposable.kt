package vip.goldclaw.clawdesk.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Releases the keep-screen-on flag when the effect leaves composition.
internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * This runs when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
