/*
 * Returned from a DisposableEffect; dispose sets store.settingsPage back to null when the effect
 * leaves composition.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult

import vip.goldclaw.clawdesk.AppStore

/** 离开设置页时把 AppStore 里的设置页记号清掉。 */
class SettingsPageDisposable(
    private val store: AppStore,
) : DisposableEffectResult {
    override fun dispose() {
        store.settingsPage = null
    }
}
