/*
 * Confirm action of the rename dialog, driven by the shared renameText and renameTarget holders.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

// Saves the new title and closes the rename dialog; disabled while the title is blank.
@Composable
internal fun RenameConfirmButton(
    store: AppStore,
    conversation: Api.Conversation,
    renameText: MutableState<String>,
    renameTarget: MutableState<Api.Conversation?>
) {
    // This is remembered per store and conversation, and renameText is read at click time, so the
    // latest typed text is saved.
    val confirmRename = remember(store, conversation) {
        {
            store.renameConversation(conversation.id, renameText.value)
            renameTarget.value = null
        }
    }
    TextButton(
        onClick = confirmRename,
        enabled = renameText.value.isNotBlank()
    ) { Text("保存") }
}
