package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One poll of the assistant's latest content for [taskId]. A thrown error is captured by
 *  `runCatching` and yields null. */
internal suspend fun AppStore.pollTaskContent(taskId: String): String? =
    withContext(Dispatchers.IO) {
        // Errors become null, and their cause is dropped.
        runCatching { latestAssistantFromServer(taskId) }.getOrNull()
    }
