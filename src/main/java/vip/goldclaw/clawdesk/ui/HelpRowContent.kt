/*
 * Settings row that opens a fixed help center link through the Compose URI handler the caller
 * passes in; unlike the page rows, it changes no store state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

/** Help row; failures to open the link are ignored. */
@Composable
internal fun HelpRowContent(uriHandler: androidx.compose.ui.platform.UriHandler) {
    SettingsRow(
        icon = Icons.AutoMirrored.Outlined.HelpOutline,
        title = "帮助中心",
        onClick = {
            runCatching { uriHandler.openUri("https://vendor.example/about") }
        },
        showArrow = true,
    )
}
