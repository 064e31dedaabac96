/*
 * Forwards a queued send's id so the store can check its unknown status.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore

/** 核对状态未知的排队消息。 */
internal fun verifyUnknownFollowup(store: AppStore, q: AppStore.QueuedSend) {
    store.verifyUnknownFollowup(q.id)
}
