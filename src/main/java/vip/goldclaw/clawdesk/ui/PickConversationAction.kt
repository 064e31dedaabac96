/*
 * Reports the captured conversation's id through onPick whenever this parameterless callback runs.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

internal class PickConversationAction(
    private val onPick: (String) -> Unit,
    private val conversation: Api.Conversation
) : () -> Unit {
    override fun invoke() {
        onPick(conversation.id)
    }
}
