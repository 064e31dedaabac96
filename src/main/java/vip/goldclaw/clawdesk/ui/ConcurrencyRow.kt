/*
 * Shows a settings row with a layers icon whose value is the count n followed by the unit 路.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.runtime.Composable

internal class ConcurrencyRow(
    private val n: Int,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(Icons.Outlined.Layers, "并发任务", value = "$n 路")
    }
}
