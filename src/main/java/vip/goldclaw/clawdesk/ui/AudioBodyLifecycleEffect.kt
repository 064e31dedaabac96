/*
 * Returned from a DisposableEffect so that leaving composition detaches the given observer from
 * its lifecycle, ending further event callbacks.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class AudioBodyLifecycleEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
