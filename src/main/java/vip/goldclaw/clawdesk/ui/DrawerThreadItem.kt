/*
 * Renders one drawer row. It picks the conversation at index, wraps each row operation in a small
 * action object remembered per conversation, and hands them to ThreadRow.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

@Composable
fun LazyItemScope.DrawerThreadItem(
    index: Int,
    items: List<Api.Conversation>,
    onPick: (String) -> Unit,
    store: AppStore,
    renameText: MutableState<String>,
    renameTarget: MutableState<Api.Conversation?>,
    pendingDelete: MutableState<Api.Conversation?>
) {
    val t = items[index]
    val pick = remember(onPick, t) { PickConversationAction(onPick, t) }
    val togglePin = remember(store, t) { TogglePinAction(store, t) }
    // This is remembered on t alone, so if different renameText or renameTarget holders are passed
    // later, the action keeps writing to the first ones.
    val startRename = remember(t) { StartRenameAction(t, renameText, renameTarget) }
    val archive = remember(store, t) { ArchiveAction(store, t) }
    val askDelete = remember(t) { DeleteAction(t, pendingDelete) }
    ThreadRow(t, pick, togglePin, startRename, archive, askDelete)
}
