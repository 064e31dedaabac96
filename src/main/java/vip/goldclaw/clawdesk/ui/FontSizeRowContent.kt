/*
 * Settings row that shows the chat font label for the store's current step and opens the
 * "fontSize" page; the step must be a valid label index.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore

@Composable
internal fun FontSizeRowContent(store: AppStore) {
    SettingsRow(
        icon = Icons.Outlined.FormatSize,
        title = "字号",
        value = AppStore.CHAT_FONT_LABELS[store.chatFontStep],
        onClick = { store.settingsPage = "fontSize" },
        showArrow = true,
    )
}
