package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same pattern with fewer states: each invoke forwards the captured values unchanged to
 * sendDeleteAccountCode.
 */
class SendDeleteAccountCode(
    val scope: CoroutineScope,
    val codeState: MutableState<String>,
    val errorState: MutableState<String?>,
    val busyState: MutableState<Boolean>,
    val countState: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        sendDeleteAccountCode(scope, codeState, errorState, busyState, countState)
    }
}
