/*
 * On disposal deletes the displayed preview file; a null file does nothing.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

internal class OfficeBodyFileCleanup(
    private val displayed: File?,
) : DisposableEffectResult {
    override fun dispose() {
        displayed?.delete()
    }
}
