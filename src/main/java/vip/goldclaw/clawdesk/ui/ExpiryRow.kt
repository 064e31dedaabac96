/*
 * Shows a settings row with a calendar icon whose value is the end string passed through dateText.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable

internal class ExpiryRow(
    private val end: String,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(Icons.Outlined.CalendarMonth, "套餐到期", value = dateText(end))
    }
}
