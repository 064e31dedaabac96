/*
 * Fetches one music task by id via GET, with a 20-second timeout.
 */
package vip.goldclaw.clawdesk.ui

import org.json.JSONObject

internal suspend fun fetchMusicTask(id: String): JSONObject = vip.goldclaw.clawdesk.net.Api.request("GET", "/api/music/tasks/$id", timeoutSeconds = 20)
