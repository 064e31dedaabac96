/*
 * Turns loosely typed JSON into PendingAction lists, dropping malformed or unsupported entries
 * instead of throwing. parse passes each object from CardJson.items to parseOne, keeps the first
 * card per id and stops at MAX_PER_MESSAGE. fromEnvelope and fromCompleted pull that input out of
 * message payloads. Recipient fields accept either a JSON array or one string split on ASCII or
 * full-width commas and semicolons.
 */
package vip.goldclaw.clawdesk.cards

import org.json.JSONArray
import org.json.JSONObject

/**
 * 待确认的对外动作卡：容错解析出 PendingAction 列表。
 */
object PendingActions {

    const val CAPABILITY = "action-cards"
    const val MAX_PER_MESSAGE = 12

    /** 端侧支持的动作类型；未知 kind 直接丢弃。 */
    val KNOWN_KINDS = setOf("email")

    fun parse(raw: Any?): List<PendingAction> {
        val result = mutableListOf<PendingAction>()
        for (item in CardJson.items(raw, 64)) {
            val o = CardJson.obj(item) ?: continue
            val action = parseOne(o) ?: continue
            // Later entries whose id was already seen are skipped, so the first one wins.
            if (result.any { it.id == action.id }) continue
            result += action
            // Checked after appending, so the result holds at most 12 cards.
            if (result.size >= MAX_PER_MESSAGE) break
        }
        return result
    }

    /**
     * Only a String value counts; numbers or nested values give null, as does a string that is
     * blank after trimming.
     */
    private fun JSONObject.parseText(key: String, source: JSONObject = this): String? =
        (source.opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }

    fun parseOne(obj: JSONObject): PendingAction? {
        val id = obj.parseText("id") ?: return null
        // Lowercased before the KNOWN_KINDS check, so "EMAIL" is accepted and stored as "email".
        val kind = obj.parseText("kind")?.lowercase() ?: return null
        if (kind !in KNOWN_KINDS) return null
        val e = obj.optJSONObject("email") ?: return null
        // A missing status does not reject the card; it becomes an empty string.
        val status = obj.parseText("status")?.lowercase() ?: ""
        val email = PendingAction.Email(
            to = addresses(e.opt("to")),
            cc = addresses(e.opt("cc")),
            bcc = addresses(e.opt("bcc")),
            subject = e.opt("subject") as? String ?: "",
            text = e.opt("text") as? String ?: "",
            hasHtml = e.opt("has_html") as? Boolean ?: false,
            attachments = CardJson.items(e.opt("attachments"))
                .mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) },
        )
        return PendingAction(
            id = id,
            kind = kind,
            status = status,
            email = email,
            createdAt = obj.parseText("created_at"),
            expiresAt = obj.parseText("expires_at"),
            decidedAt = obj.parseText("decided_at"),
            error = obj.parseText("error"),
        )
    }

    /** 信封 data 中的 action 字段。 */
    fun fromEnvelope(data: JSONObject): PendingAction? =
        data.optJSONObject("action")?.let { parseOne(it) }

    /** 终态消息中的 pending_actions：取第一个非空的解析结果。 */
    fun fromCompleted(obj: JSONObject): List<PendingAction> =
        CardJson.completedField(obj, "pending_actions").map(::parse).firstOrNull { it.isNotEmpty() }
            ?: emptyList()

    /** to/cc/bcc 兼容 Array/String 两种结构；Array 保留原样不排序。 */
    fun addresses(raw: Any?): List<String> = when (raw) {
        is JSONArray -> CardJson.items(raw).mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }
        is String -> raw.split(",", ";", "，", "；").map(String::trim).filter(String::isNotEmpty)
        else -> emptyList()
    }
}
