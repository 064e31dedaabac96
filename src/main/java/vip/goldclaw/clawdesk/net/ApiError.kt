/*
 * Exception carrying a numeric status, error code, message and optional server-supplied extras.
 */
package vip.goldclaw.clawdesk.net

import org.json.JSONObject

class ApiError(
    val status: Int,
    val code: String,
    override val message: String,
    val partial: String? = null,
    val draftId: String? = null,
    val details: JSONObject? = null,
) : Exception(message)
