package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun renameSubmit(
    task: JSONObject,
    renameText: MutableState<String>,
    renameTarget: MutableState<JSONObject?>,
    devices: MutableState<List<JSONObject>>,
    tasks: MutableState<List<JSONObject>>,
    next: MutableState<Int>
) {
    // If renameTaskBlock throws, renameTarget stays set and the list is not reloaded.
    withContext(Dispatchers.IO) { renameTaskBlock(task, renameText) }
    renameTarget.value = null
    load(devices, tasks, next)
}
