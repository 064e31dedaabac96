/*
 * Starts renaming one conversation by seeding renameText with its current title and then marking
 * it as renameTarget.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.Api

internal class StartRenameAction(
    private val conversation: Api.Conversation,
    private val renameText: MutableState<String>,
    private val renameTarget: MutableState<Api.Conversation?>
) : () -> Unit {
    override fun invoke() {
        // The text is set first, so anything reacting to renameTarget already sees the old title
        // as its starting text.
        renameText.value = conversation.title
        renameTarget.value = conversation
    }
}
