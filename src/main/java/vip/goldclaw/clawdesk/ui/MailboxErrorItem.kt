/*
 * Draws the shared error text as an error-styled notice; that text must be non-null whenever this
 * item is composed, or !! throws.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 错误提示行。 */
internal class MailboxErrorItem(
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MailNotice(errorState.value!!, isError = true)
    }
}
