/*
 * Shows a settings row whose value is the mailbox address from a shared state, and switches the
 * app route to the mailbox page when tapped.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Route

// 邮箱入口：行内显示当前地址，点击进入邮箱页。
@Composable
private fun SettingsScreenMailboxContent(
    store: AppStore,
    mailboxAddress: MutableState<String>,
) {
    // Reading the state value here makes the row recompose whenever the address changes.
    val address = mailboxAddress.value
    SettingsRow(
        icon = Icons.Outlined.MailOutline,
        title = "邮箱",
        value = address,
        showArrow = true,
        onClick = remember(store) { { store.route = Route.Mailbox } },
    )
}
