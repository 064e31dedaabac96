/*
 * Sends one conversation's pinned flag on the IO dispatcher; success reloads the store's list,
 * while failure puts back the given snapshot and sets loadError.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * Runs the pin/unpin request for a conversation row.
 */
internal suspend fun applyConversationPinned(
    id: String,
    pinned: Boolean,
    store: AppStore,
    before: List<Api.Conversation>
) {
    withContext(Dispatchers.IO) {
        runCatching {
            Api.updateConversation(id, pinned = pinned)
        }
    }.onSuccess {
        store.refreshConversations()
    }.onFailure {
        // Clear followed by addAll replaces the list contents in place with the caller's before
        // snapshot.
        store.conversations.clear()
        store.conversations.addAll(before)
        val msg = (it as? ApiError)?.message ?: if (pinned) "置顶失败" else "取消置顶失败"
        store.loadError = msg
    }
}
