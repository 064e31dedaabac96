/*
 * Draws one contact row in a lazy list. Tapping the row passes the contact to onPick. The trailing
 * icon button runs ContactDeleteClick with the shared deleting, error, loading and contacts
 * states. While deleting holds a value, the delete button in every row is disabled, and
 * DeleteContactIcon also reads that state to draw its icon.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.net.Api

// Row of the contacts sheet list: name and address, delete button, divider between rows.
@Composable
internal fun LazyItemScope.MailContactItem(
    index: Int,
    items: List<Api.MailContact>,
    onPick: (Api.MailContact) -> Unit,
    scope: CoroutineScope,
    deleting: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    contacts: MutableState<List<Api.MailContact>>,
) {
    // index must lie within items, or this lookup throws.
    val contact = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onPick(contact) }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the button leaves, so a long address is
        // cut short instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A contact with an empty name shows only its address line.
            if (contact.name.length > 0) {
                Text(
                    text = contact.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Text(
                text = contact.address,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Buttons stay disabled while any delete is in progress.
        val enabled = deleting.value == null
        // The click handler is rebuilt on each recomposition, so it always captures this row's
        // contact and the current shared states.
        ClawIconButton(
            onClick = ContactDeleteClick(contact, scope, deleting, error, loading, contacts),
            enabled = enabled,
        ) {
            DeleteContactIcon(contact, deleting)
        }
    }
    // The divider goes under every row but the last, counted by contacts.value. With 3 contacts,
    // indexes 0 and 1 get one and index 2 does not. With an empty list, size - 1 is -1, so no
    // divider is drawn.
    if (index < contacts.value.size - 1) HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)
}
