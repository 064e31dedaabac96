/*
 * Fetches task details for each (messageId, taskId) pair in turn. It copies each task's process
 * and delivery receipt into the matching message, keeping the current value where the task has
 * none.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreProcessHistoryWork(
    store: AppStore,
    candidates: List<Pair<String, String>>,
    generation: Int,
    cid: String,
) {
    candidates.forEach { (messageId, taskId) ->
        val task = withContext(Dispatchers.IO) { taskDetailOrNull(taskId) }
        // Stops all remaining work, not just this item, once the session or open conversation
        // changes during a fetch.
        if (generation != store.authGeneration || store.conversationId != cid) return
        val index = store.messages.indexOfFirst { it.id == messageId && it.taskId == taskId }
        if (index >= 0 && task != null) {
            val current = store.messages[index]
            store.messages[index] = current.copy(
                process = task.process ?: current.process,
                deliveryReceipt = task.deliveryReceipt ?: current.deliveryReceipt,
            )
        }
    }
}
