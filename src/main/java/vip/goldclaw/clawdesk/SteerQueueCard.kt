/*
 * Steers a queued followup card on the IO dispatcher, then applies the outcome only while the
 * caller's sign-in generation is still current. The wake signal is sent on every exit path.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.CardsApi

internal suspend fun AppStore.steerQueueCard(
    generation: Int,
    key: String,
    serverId: String,
    cid: String,
    session: Api.FollowupSession
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // Errors become a failed Result instead of escaping, and the active task id may be
            // null.
            runCatching { CardsApi.steerFollowup(serverId, followupQueues[cid]?.activeTaskId, session) }
        }
        // A newer sign-in makes this result stale.
        if (generation != authGeneration) return
        result.onSuccess { follow ->
            replaceQueued(key) {
                it.copy(
                    state = follow.state,
                    supplementMode = follow.supplementMode,
                    supplementLabel = follow.supplementLabel,
                )
            }
            persistFollowups()
        }
            .onFailure { err ->
            if (QueueCards.steerFailureNotice((err as? ApiError)?.status, (err as? ApiError)?.code)) {
                queueNotice = (err as? ApiError)?.message
            }
        }
    } finally {
        // The busy mark stays in place if a newer sign-in happened meanwhile.
        if (generation == authGeneration) queueCardBusy.remove(key)
        followupWake.trySend(Unit)
    }
}
