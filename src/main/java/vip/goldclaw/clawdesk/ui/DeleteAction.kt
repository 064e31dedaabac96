/*
 * Only records the conversation in the shared pendingDelete state; nothing is removed from the
 * store here.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.Api

internal class DeleteAction(
    private val conversation: Api.Conversation,
    private val pendingDelete: MutableState<Api.Conversation?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = conversation
    }
}
