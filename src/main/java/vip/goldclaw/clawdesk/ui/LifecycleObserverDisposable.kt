/*
 * Returned from a DisposableEffect so that the observer added to the lifecycle is removed when the
 * effect leaves composition or restarts on new keys.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** DisposableEffect 结束时把挂上的 lifecycle 监听摘掉。 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
