/*
 * Settings row that switches the settings screen to the "report" page by setting the store's page
 * key; it shows no value.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore

@Composable
internal fun ReportRowContent(store: AppStore) {
    SettingsRow(
        icon = Icons.Outlined.Flag,
        title = "报告应用问题",
        onClick = { store.settingsPage = "report" },
        showArrow = true,
    )
}
