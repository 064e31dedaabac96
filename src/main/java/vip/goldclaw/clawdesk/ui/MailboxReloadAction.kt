package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.net.Api

/**
 * Wraps reload as a suspend block taking a CoroutineScope, so it fits where such a
 * block is expected.
 */
internal class MailboxReloadAction(
    private val nav: MailboxNav,
    private val loadGen: MutableIntState,
    private val error: MutableState<String?>,
    private val list: MutableState<List<Api.MailItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reload(nav, loadGen, error, list)
    }
}
