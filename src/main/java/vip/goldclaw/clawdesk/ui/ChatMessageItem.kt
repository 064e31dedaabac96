/*
 * Renders one chat row in a lazy list: an optional time separator, the message bubble, any waiting
 * clarification cards for its task, and, under the last message, the reply option cards.
 * Clarification matches are recomputed from the shared clarifications state on every composition,
 * and the refresh counter is handed down so each card can request a reload.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.ChatMsg
import vip.goldclaw.clawdesk.ChatTime
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ClarificationItem

@Composable
internal fun LazyItemScope.ChatMessageItem(
    index: Int,
    items: List<ChatMsg>,
    store: AppStore,
    clarifications: MutableState<List<ClarificationItem>>,
    clarificationSession: Api.FollowupSession?,
    clarificationRefresh: MutableIntState,
) {
    val msg = items[index]
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The previous message is read from store.messages rather than items; at index 0 getOrNull
        // yields null.
        val previous = store.messages.getOrNull(index - 1)
        if (ChatTime.showsSeparator(previous?.sentAt, msg.sentAt)) {
            TimeSeparator(msg.sentAt)
        }
        // Only assistant messages match, so for any other role the list is empty: no cards and no
        // required flag.
        val matching = clarifications.value.filter {
            it.taskId == msg.taskId && it.status == "waiting" && msg.role == "assistant"
        }
        Bubble(msg, store, matching.any { it.mode == "required" })
        if (clarificationSession != null) {
            matching.forEach { item ->
                val onRefresh = remember(clarificationRefresh) { { requestRefresh(clarificationRefresh) } }
                ClarificationCard(item, clarificationSession, onRefresh)
            }
        }
        // Reply options appear only under the last message in store.messages, and only while
        // reveal returns null for it.
        if (index == store.messages.lastIndex && store.reveal.shown(msg) == null) {
            val onPick = remember(store) { { option: String -> sendReplyOption(store, option) } }
            ReplyOptionCards(store.visibleReplyOptions, onPick)
        }
    }
}
