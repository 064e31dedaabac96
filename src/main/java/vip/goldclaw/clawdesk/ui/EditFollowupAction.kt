/*
 * Forwards a queued send's id to the store, which takes the message back for editing.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore

/** 取回排队消息进行编辑。 */
internal fun editRetainedFollowup(store: AppStore, q: AppStore.QueuedSend) {
    store.editRetainedFollowup(q.id)
}
