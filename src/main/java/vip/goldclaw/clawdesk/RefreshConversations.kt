package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/**
 * Refresh the conversation list.
 *  - Network off the main thread; wholesale swap in place.
 *  - A failed fetch leaves the current list untouched; nothing is touched when both
 *    the result and the current list are empty.
 *  - Auth generation guarded so results from a previous session are dropped.
 */
internal suspend fun refreshConversations(store: AppStore, gen: Int) {
    val fresh = withContext(Dispatchers.IO) { runCatching { Api.conversations() }.getOrNull() } ?: return
    if (gen != store.authGeneration) return
    // A failed fetch returns early above; an empty result still clears a non-empty list; only the
    // both-empty case is skipped.
    if (fresh.isNotEmpty() || store.conversations.isNotEmpty()) {
        store.conversations.clear()
        store.conversations.addAll(fresh)
    }
}
