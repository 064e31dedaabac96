/*
 * Composable add button for the contact form: it shows a spinner while an add is in flight,
 * otherwise a plus icon whose tint signals whether the typed address contains an at sign.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 「添加联系人」icon（添加中显示小转圈，地址含 @ 时用主题色，否则用 ink3）。 */
@Composable
internal fun AddContactIcon(
    addr: String,
    adding: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (adding.value) {
        ClawSpinner(modifier = Modifier.size(18.dp))
    } else {
        // Only the presence of '@' is checked, so 'a@' already gets the primary tint while 'alice'
        // stays ink3.
        val plusTint =
            if (addr.contains('@')) {
                MaterialTheme.colorScheme.primary
            } else {
                ink3()
            }
        Icon(
            Icons.Filled.AddCircle,
            contentDescription = "添加",
            modifier = Modifier.size(26.dp),
            tint = plusTint,
        )
    }
}
