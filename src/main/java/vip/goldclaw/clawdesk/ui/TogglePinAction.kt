/*
 * Sets pinned to the opposite of the captured conversation's flag, so a conversation with pinned
 * true is sent false.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

internal class TogglePinAction(
    private val store: AppStore,
    private val conversation: Api.Conversation
) : () -> Unit {
    override fun invoke() {
        store.setConversationPinned(conversation.id, !conversation.pinned)
    }
}
