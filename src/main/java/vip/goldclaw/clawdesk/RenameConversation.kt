/*
 * Writes a new title on the IO dispatcher. If the write fails, it rebuilds the conversation list
 * from the caller's before snapshot and sets loadError.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/** 重命名会话：后台写回标题；写回失败回滚还原列表，并把错误亮出来。 */
internal suspend fun AppStore.renameConversation(
    id: String,
    clean: String,
    before: List<Api.Conversation>,
) {
    val r = withContext(Dispatchers.IO) { updateConversationTitle(id, clean) }
    r.onFailure {
        // The list is replaced wholesale by the snapshot. On success this function leaves the list
        // as it is.
        conversations.clear()
        conversations.addAll(before)
        loadError = (it as? ApiError)?.message ?: "重命名失败"
    }
}
