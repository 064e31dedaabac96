/*
 * Cancels one music task: it posts to the cancel path on the IO dispatcher with a 20-second
 * timeout, then reloads devices, tasks and next.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

internal class MusicTaskCancel(
    private val id: String,
    private val devices: MutableState<List<JSONObject>>,
    private val tasks: MutableState<List<JSONObject>>,
    private val next: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { Api.request("POST", "/api/music/tasks/$id/cancel", timeoutSeconds = 20) }
        // The reload starts only after the request returns, since withContext suspends until it
        // finishes; no offset is passed.
        musicScreenLoad(devices, tasks, next)
    }
}
