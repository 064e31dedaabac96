/*
 * Extension helpers read optional fields from org.json objects and turn a missing key, JSON null
 * or a wrong-typed value into Kotlin null, so callers can fall back with ?: instead of handling
 * defaults or exceptions, and objects() keeps only the object elements of an array.
 */
package vip.goldclaw.clawdesk.recording

import org.json.JSONArray
import org.json.JSONObject

// ============================================================
// JSON 安全访问助手
// ------------------------------------------------------------
// 同一包内的类可直接复用。
// ============================================================

fun JSONObject.strOrNull(key: String): String? {
    val v: Any? = opt(key)
    // JSONObject.NULL is a sentinel object rather than Kotlin null, so it is checked explicitly;
    // any other value is stringified, so the number 5 yields "5", and zero-length text becomes
    // null.
    return if (v == null || v == JSONObject.NULL) null else v.toString().takeIf { it.isNotEmpty() }
}

fun JSONObject.intOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    // Numbers are truncated by toInt, so 3.9 gives 3; text such as "42.5" is parsed as a Double
    // and then truncated to 42, and unparseable text gives null.
    return when (val v = opt(key)) {
        is Number -> v.toInt()
        else -> optString(key).toDoubleOrNull()?.toInt()
    }
}

fun JSONObject.doubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    return when (val v = opt(key)) {
        is Number -> v.toDouble()
        else -> optString(key).toDoubleOrNull()
    }
}

fun JSONObject.boolOrNull(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    // Only a real JSON boolean counts, so the string "true" yields null.
    return when (val v = opt(key)) {
        is Boolean -> v
        else -> null
    }
}

fun JSONObject.objOrNull(key: String): JSONObject? =
    if (!has(key) || isNull(key)) null else optJSONObject(key)

fun JSONObject.arrOrNull(key: String): JSONArray? =
    if (!has(key) || isNull(key)) null else optJSONArray(key)

/** JSONArray -> List<JSONObject>(跳过非对象元素) */
internal fun JSONArray.objects(): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    for (i in 0 until length()) {
        // Non-object elements are dropped, so positions in the result need not match positions in
        // the source array.
        optJSONObject(i)?.let { out.add(it) }
    }
    return out
}
