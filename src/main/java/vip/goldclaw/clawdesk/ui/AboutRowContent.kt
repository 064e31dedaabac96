/*
 * Settings row that switches the settings screen to its "about" page by writing that key into the
 * shared store.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore

@Composable
internal fun AboutRowContent(store: AppStore) {
    SettingsRow(
        icon = Icons.Outlined.Info,
        title = "关于",
        onClick = { store.settingsPage = "about" },
        showArrow = true,
    )
}
