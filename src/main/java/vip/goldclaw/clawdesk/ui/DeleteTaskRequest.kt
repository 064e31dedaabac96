/*
 * Sends DELETE for the task's id; getString throws if id is missing.
 */
package vip.goldclaw.clawdesk.ui

import org.json.JSONObject

internal suspend fun deleteTaskRequest(task: JSONObject): JSONObject = vip.goldclaw.clawdesk.net.Api.request("DELETE", "/api/music/tasks/${task.getString("id")}", timeoutSeconds = 20)
