/*
 * Renders a settings row that opens the vendor website and ignores any failure to launch it.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler

@Composable
internal fun AboutLinkRow(color: Color, uri: UriHandler) =
  SettingsRow(
    null, "官网 vendor.example", tint = color,
    onClick = { runCatching { uri.openUri("https://vendor.example") } },
  )
