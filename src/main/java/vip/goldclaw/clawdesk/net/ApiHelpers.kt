package vip.goldclaw.clawdesk.net

import okhttp3.Request
import org.json.JSONObject

/** Lenient JSON-to-String: `optString` returns `"null"` for explicit JSON nulls,
 *  so treat null as empty here. */
internal fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

@JvmName("strOf")
internal fun str(obj: JSONObject, key: String): String = obj.str(key)

/**
 * Missing keys, JSON nulls and empty strings all become null.
 */
internal fun JSONObject.strOrNull(key: String): String? = str(key).ifEmpty { null }

@JvmName("strOrNullOf")
internal fun strOrNull(obj: JSONObject, key: String): String? = obj.strOrNull(key)

/**
 * Tags a request as coming from the Android client, which supports in-app pay.
 */
fun Request.Builder.clawdeskClientHeaders(): Request.Builder =
    header("x-clawdesk-client", "android")
        .header("x-clawdesk-capabilities", "inapp-pay")
