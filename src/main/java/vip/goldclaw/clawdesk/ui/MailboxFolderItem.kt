/*
 * Draws the folder chip row with nav.folder as the current choice. Picking a chip calls
 * switchFolder with the picked folder plus the shared navigation, coroutine scope, mail list,
 * loading flag, load generation counter and both error states.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.net.Api

internal class MailboxFolderItem(
  private val nav: MailboxNav,
  private val scope: CoroutineScope,
  private val list: MutableState<List<Api.MailItem>>,
  private val actionError: MutableState<String?>,
  private val loading: MutableState<Boolean>,
  private val loadGen: MutableIntState,
  private val error: MutableState<String?>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    FolderChips(nav.folder) { switchFolder(nav, scope, list, actionError, loading, loadGen, error, it) }
  }
}
