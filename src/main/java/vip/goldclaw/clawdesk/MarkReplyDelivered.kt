package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/**
 * Fetches the task's delivery receipt and stores it on the matching assistant reply.
 */
internal suspend fun markReplyDelivered(
    store: AppStore,
    accountGeneration: Int,
    cid: String,
    taskId: String,
    session: Api.FollowupSession,
    replyMsg: ChatMsg
) {
    val receipt = withContext(Dispatchers.IO) {
        // Any failure of the fetch becomes null, which leaves the reply unchanged.
        runCatching { Api.task(taskId, session).deliveryReceipt }.getOrNull()
    }
    // An async receipt that lands after a navigation or authority switch must not mutate whatever
    // transcript is currently selected.
    if (store.authGeneration != accountGeneration || store.conversationId != cid) return
    if (receipt == null) return
    val idx = store.messages.indexOfFirst {
        // Either the local reply id or the task id is enough to match; only the first matching
        // assistant message receives the receipt.
        it.role == "assistant" && (it.id == replyMsg.id || it.taskId == taskId)
    }
    if (idx >= 0) {
        store.messages[idx] = store.messages[idx].copy(deliveryReceipt = receipt)
    }
}
