/*
 * Sends a reordered follow-up queue to the server and reconciles store.queuedSends with the reply.
 * On a stale-order error, it may set a notice and resend an order merged by QueueCards, passing
 * along whether a retry already happened. Other failures restore the ranks in before and set a
 * notice. Unless the auth generation changed, the follow-up wake channel is signalled after the
 * loop ends.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.CardsApi

internal suspend fun runReorderQueueCards(
    store: AppStore,
    serverIds: List<String>,
    generation: Int,
    before: Map<String, Int?>,
    cid: String,
    session: Api.FollowupSession,
) {
    var ids = serverIds
    var retried = false
    while (true) {
        val result = withContext(Dispatchers.IO) {
            runCatching { CardsApi.reorderFollowups(cid, ids, session) }
        }
        // A changed authGeneration means the reply belongs to an older session, so it is dropped
        // with no store update and no wake.
        if (generation != store.authGeneration) return
        val err = result.exceptionOrNull() as? ApiError
        if (result.isSuccess) {
            result.getOrNull().orEmpty().forEachIndexed { i, f ->
                val index = store.queuedSends.indexOfFirst { it.serverId == f.id }
                if (index >= 0) {
                    // A rank from the server wins; otherwise the 1-based position is used, so the
                    // third returned item gets rank 3.
                    store.queuedSends[index] = store.queuedSends[index].copy(queueRank = f.queueRank ?: i + 1)
                }
            }
        } else if (err?.code == "FOLLOWUP_ORDER_STALE") {
            QueueCards.reorderStaleNotice(retried, err.message)?.let { store.queueNotice = it }
            val retry = QueueCards.reorderRetry(ids, CardsApi.detailFollowups(err).map { it.id }, retried)
            // The server reported a newer order: resend the merged order
            if (retry != null) {
                retried = true
                ids = retry
                continue
            }
        } else {
            before.forEach { (serverId, rank) ->
                store.replaceQueued(serverId) { it.copy(queueRank = rank) }
            }
            store.queueNotice =
                if (err == null || QueueCards.isNetworkFailure(err.status, err.code)) {
                    "排序未保存，已恢复原顺序"
                } else {
                    err.message
                }
        }
        break
    }
    store.followupWake.trySend(Unit)
}
