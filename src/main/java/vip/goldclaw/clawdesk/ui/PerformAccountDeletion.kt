/*
 * Deletes the account with the entered code off the main thread. It then either logs out, or shows
 * an error and clears the code.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

internal suspend fun performAccountDeletion(
    code: MutableState<String>,
    store: AppStore,
    setError: (String) -> Unit,
    setDeleting: (Boolean) -> Unit,
) { val r = withContext(Dispatchers.IO) { runCatching { Api.deleteAccount(code.value) } };
    if (r.isSuccess) store.logout()
    r.exceptionOrNull()?.let {
        // ApiError messages are shown as they are; any other failure gets a generic retry message.
        setError((it as? ApiError)?.message ?: "注销失败,请稍后再试"); code.value = ""
    }
    setDeleting(false) }
