/*
 * Composable trailing icon for a contact row that switches to a small spinner while this contact's
 * id is in the deleting state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.goldclaw.clawdesk.net.Api

/** 行内删除 icon：删除中显示 spinner，否则显示 ink3 色 Delete icon。 */
@Composable
internal fun DeleteContactIcon(
    contact: Api.MailContact,
    deleting: androidx.compose.runtime.MutableState<String?>,
) {
    // Matching by id means only the row being deleted shows the spinner, and a null deleting value
    // matches no contact.
    if (deleting.value == contact.id) {
        ClawSpinner(modifier = Modifier.size(16.dp))
    } else {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = "删除 ${contact.address}",
            modifier = Modifier.size(20.dp),
            tint = ink3(),
        )
    }
}
