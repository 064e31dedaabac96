/*
 * When the effect is disposed, resets nav unless it is still previewing.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MailboxNavDispose(private val nav: MailboxNav) : DisposableEffectResult {
    override fun dispose() {
        if (!nav.previewing) nav.reset()
    }
}
