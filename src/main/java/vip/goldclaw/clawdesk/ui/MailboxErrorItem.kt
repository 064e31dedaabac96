package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MailboxErrorItem(private val error: MutableState<String?>) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(item: LazyItemScope) {
    // The non-null assertion throws if this item is shown while error is null.
    MailNotice(error.value!!, isError = true)
  }
}
