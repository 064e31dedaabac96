/*
 * Converts loosely typed values read from org.json into nullable text, integers, booleans, bounded
 * lists and objects, giving null or an empty list on a type mismatch rather than failing.
 * completedField only gathers candidates in order, and callers choose among them.
 */
package vip.goldclaw.clawdesk.cards

import java.math.BigDecimal
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** 原始 JSON 值的最小取值原语 */
object CardJson {
    /** String 去首尾空白；Number 转文本；Bool 及其它为 null；空文本为 null */
    fun text(raw: Any?): String? {
        val s = when (raw) {
            is String -> raw
            is Boolean -> return null
            is Number -> numberText(raw) ?: return null
            else -> return null
        }
        val t = s.trim()
        return if (t.isEmpty()) null else t
    }

    /** 去掉尾零的纯文本（21 / 0.5），NaN/Infinity 为 null */
    private fun numberText(n: Number): String? {
        val d = n.toDouble()
        if (d.isNaN() || d.isInfinite()) return null
        return try {
            // Built from toString rather than from the double, so 0.1 keeps its decimal form
            // instead of the binary expansion.
            BigDecimal(n.toString()).stripTrailingZeros().toPlainString()
        } catch (_: Throwable) {
            null
        }
    }

    /** Bool 不吃；Number 取整并钳到 Int 范围（绝对值 ≥1e12 为 null）；String trim→Int */
    fun int(raw: Any?): Int? = when (raw) {
        is Boolean -> null
        is Number -> {
            val d = raw.toDouble()
            // Values are truncated toward zero (2.9 → 2, -2.9 → -2), and anything beyond Int
            // range, such as 5e9, clamps to Int.MAX_VALUE.
            if (d.isNaN() || d.isInfinite() || abs(d) >= 1e12) null
            else d.toLong().coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        }
        is String -> raw.trim().toIntOrNull()
        else -> null
    }

    /** Bool 原样；"true"/"false" 字符串（忽略大小写与首尾空白） */
    fun bool(raw: Any?): Boolean? = when (raw) {
        is Boolean -> raw
        is String -> when (raw.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        else -> null
    }

    /** UI 数组有界：最多 limit 项，不渲染数组尾部 */
    fun items(raw: Any?, limit: Int = 200): List<Any?> {
        val arr = raw as? JSONArray ?: return emptyList()
        // A limit of zero or less yields an empty list.
        return (0 until minOf(arr.length(), limit)).map { arr.opt(it) }
    }

    /** JSONObject 原样，其它为 null */
    fun obj(raw: Any?): JSONObject? = raw as? JSONObject

    /** 完成态取值候选顺序：top-level → task.output.* → task.* */
    fun completedField(obj: JSONObject, key: String): List<Any?> {
        val task = obj.optJSONObject("task")
        return listOf(
            obj.opt(key),
            task?.optJSONObject("output")?.opt(key),
            task?.opt(key),
        )
    }
}
