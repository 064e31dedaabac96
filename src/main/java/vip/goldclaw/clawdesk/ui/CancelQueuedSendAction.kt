/*
 * When invoked, asks the store to cancel the given queued send by its id.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore

internal class CancelQueuedSendAction(
    private val store: AppStore,
    private val send: AppStore.QueuedSend,
) : () -> Unit {
    override fun invoke() {
        store.cancelQueuedSend(send.id)
    }
}
