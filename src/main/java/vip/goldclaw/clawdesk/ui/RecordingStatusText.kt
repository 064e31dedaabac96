/*
 * Renders a badge-coloured status label whose wording is chosen by the resume flag.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RecordingStatusText(resume: Boolean) {
    // True picks the continue-on-this-phone text; false picks end-and-summarize.
    val text = if (resume) {
        "仍然在这台手机上继续"
    } else {
        "仍然结束并生成纪要"
    }
    Text(text, color = Claw.colors.badge)
}
