/*
 * Removes the captured conversation from the store, passing "archived" as the reason, whenever
 * this parameterless callback runs.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

internal class ArchiveAction(
    private val store: AppStore,
    private val conversation: Api.Conversation
) : () -> Unit {
    override fun invoke() {
        store.removeConversation(conversation.id, "archived")
    }
}
