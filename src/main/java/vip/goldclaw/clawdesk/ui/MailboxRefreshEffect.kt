/*
 * Runs one refresh pass as a suspend () -> Unit, so an instance can be passed to anything that
 * takes a suspending block.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.Api

// Reloads the current list when enabled, otherwise runs a full load; always ends the refresh.
internal class MailboxRefreshEffect(
  private val enabled: Boolean,
  private val nav: MailboxNav,
  private val loadGen: MutableIntState,
  private val error: MutableState<String?>,
  private val list: MutableState<List<Api.MailItem>>,
  private val loading: MutableState<Boolean>,
  private val info: MutableState<Api.MailboxInfo?>,
  private val refreshing: MutableState<Boolean>,
) : suspend () -> Unit {
  override suspend operator fun invoke() {
    // enabled is fixed at construction, so each instance always takes the same branch; reload is
    // given only the list-related state, while load also receives loading and info.
    if (enabled) {
      reload(nav, loadGen, error, list)
    } else {
      load(loading, error, info, nav, loadGen, list)
    }
    refreshing.value = false
  }
}
