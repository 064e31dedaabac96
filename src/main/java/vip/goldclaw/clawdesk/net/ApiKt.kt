package vip.goldclaw.clawdesk.net

import okhttp3.Request
import org.json.JSONObject

/** Lenient JSON-to-String: `optString` returns `"null"` for explicit JSON nulls,
 *  so treat null as empty here. */
private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * Missing keys, JSON nulls and empty strings all become null.
 */
private fun JSONObject.strOrNull(key: String): String? = str(key).ifEmpty { null }

/**
 * Tags a request as coming from the Android client, which supports in-app pay.
 */
fun Request.Builder.clawdeskClientHeaders(): Request.Builder =
    header("x-clawdesk-client", "android")
        .header("x-clawdesk-capabilities", "inapp-pay")
