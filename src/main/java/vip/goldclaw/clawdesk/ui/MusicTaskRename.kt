/*
 * PATCHes the task's path with renameText's current value as title and returns the response;
 * getString throws if the task lacks an id.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

private class MusicTaskRename(
    private val task: JSONObject,
    private val renameText: MutableState<String>,
) {
    suspend operator fun invoke(): JSONObject =
        Api.request(
            "PATCH",
            "/api/music/tasks/${task.getString("id")}",
            JSONObject().put("title", renameText.value),
            20,
        )
}
