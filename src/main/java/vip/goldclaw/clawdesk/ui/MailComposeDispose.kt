/*
 * Clears the shared MailComposeState when the effect leaves composition: the open and dirty flags,
 * pendingLeave and cancel.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MailComposeDispose : DisposableEffectResult {
    override fun dispose() {
        MailComposeState.open = false
        MailComposeState.dirty = false
        MailComposeState.pendingLeave = null
        MailComposeState.cancel = null
    }
}
