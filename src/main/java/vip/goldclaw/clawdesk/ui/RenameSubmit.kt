/*
 * Sends the new title from renameText as a PATCH, then closes the rename target and reloads the
 * devices and tasks lists.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import vip.goldclaw.clawdesk.net.Api
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun renameSubmit(
    task: JSONObject,
    renameText: MutableState<String>,
    renameTarget: MutableState<JSONObject?>,
    devices: MutableState<List<JSONObject>>,
    tasks: MutableState<List<JSONObject>>,
    next: MutableState<Int?>
) {
    // Runs on the IO dispatcher with a 20-second timeout; the body holds only the title field.
    withContext(Dispatchers.IO) { Api.request("PATCH", "/api/music/tasks/${task.getString("id")}", JSONObject().put("title", renameText.value), 20L) }
    renameTarget.value = null
    musicScreenLoad(devices, tasks, next)
}
