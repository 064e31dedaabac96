/*
 * Draws the mailbox header with the loaded address, which is blank while info is still null. Its
 * contacts action sets showContacts, and its compose action sets compose to a new default
 * ComposeDraft.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.Api

internal class MailboxHeaderItem(
  private val info: MutableState<Api.MailboxInfo?>,
  private val showContacts: MutableState<Boolean>,
  private val compose: MutableState<ComposeDraft?>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    MailHeader(
      address = info.value?.address.orEmpty(),
      onContacts = { showContacts.value = true },
      onCompose = { compose.value = ComposeDraft() },
    )
  }
}
