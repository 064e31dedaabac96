/*
 * Sends a conversation's status change on the IO dispatcher. On success it removes the
 * conversation from the local list, and on failure it sets loadError.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.ApiError

/** 删除/归档会话：成功即出列表、当前会话被删则新建；失败把错误亮出来。 */
internal suspend fun AppStore.saveRemoval(
    id: String,
    status: String,
) {
    val r = withContext(Dispatchers.IO) { updateConversationStatus(id, status) }
    r.onSuccess {
        // The entry is dropped locally before refreshConversations runs.
        conversations.removeAll { it.id == id }
        // If the open conversation was removed, a new one is started so the store no longer points
        // at it.
        if (conversationId == id) newConversation()
        refreshConversations()
    }
    r.onFailure {
        // For errors other than ApiError, the message depends on status: "deleted" gets the delete
        // message, and any other status gets the archive message.
        loadError = (it as? ApiError)?.message ?: (if (status == "deleted") "删除失败" else "归档失败")
    }
}
