/*
 * Draws the search bar inside the mailbox list and writes each edit straight into nav.query.
 * Submitting and clearing both run search with the keyboard controller, coroutine scope and shared
 * loading, error and list state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.net.Api

internal class MailboxSearchItem(
  private val nav: MailboxNav,
  private val keyboard: SoftwareKeyboardController?,
  private val scope: CoroutineScope,
  private val actionError: MutableState<String?>,
  private val loading: MutableState<Boolean>,
  private val loadGen: MutableIntState,
  private val error: MutableState<String?>,
  private val list: MutableState<List<Api.MailItem>>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // onClear blanks nav.query before it calls search, so the search that follows sees the cleared
    // query and not the old text.
    SearchBar(
      query = nav.query,
      onQuery = { nav.query = it },
      onSearch = {
        search(
          keyboard,
          scope,
          actionError,
          loading,
          nav,
          loadGen,
          error,
          list,
        )
      },
      onClear = {
        nav.query = ""
        search(
          keyboard,
          scope,
          actionError,
          loading,
          nav,
          loadGen,
          error,
          list,
        )
      },
    )
  }
}
