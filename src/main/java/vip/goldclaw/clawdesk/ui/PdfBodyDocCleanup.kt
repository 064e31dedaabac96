/*
 * Closes the opened PDF on disposal; a failed open leaves nothing to close.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PdfBodyDocCleanup(
    private val opened: Result<PdfDoc>,
) : DisposableEffectResult {
    override fun dispose() {
        opened.getOrNull()?.close()
    }
}
