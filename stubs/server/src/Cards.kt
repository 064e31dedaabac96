/*
 * Stand-in for the product's backend; the agent/model is NOT rebuilt. The cards a turn yields (rule at the
 * top of Chat.kt): clarification, email action card, live page, summary card, reply options, produced file;
 * and the routes of actions and live pages. Every field is taken from the user's text T:
 *   clarification: one question "「T」里你指的是哪一个?" with T's pieces as options (else 是/不是), free text allowed;
 *   email action:  to = e-mail addresses in T (else the account's mailbox address), subject = T's first line
 *                  (≤30 chars), text = the reply, attachments = the turn's files; confirm marks it sent and files
 *                  it in the mailbox's "sent" folder, cancel marks it cancelled;
 *   live page:     title = T's first line, conclusion = the reply's first line, metrics = counts of T,
 *                  sections = T's sentences; each later turn with the same title bumps its revision;
 *   summary card:  conclusion = T's first sentence, metrics = characters / pieces / sentences.
 */
package vip.goldclaw.clawdesk.stubserver

import org.json.JSONArray
import org.json.JSONObject

private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
private val SENTENCES = Regex("(?<=[。!\uFF01?\uFF1F\n])")

internal fun mailAddress(u: User) = "${u.phone}@mail.clawdesk.stub"

private fun metric(label: String, value: Any) = JSONObject().put("label", label).put("value", value.toString())

/**
 * No model reads T here. Each card is picked by a plain substring test on T or its lowercase form,
 * and is filled only from T, the reply, the account and the turn's file ids. Repeating a text
 * therefore gives the same kinds of cards.
 */
internal fun StubServer.buildCards(u: User, t: Task, fileIds: List<String>) {
    val text = t.userText.trim(); val low = text.lowercase()
    val title = text.lineSequence().first().take(30)
    val parts = pieces(text)
    if (text.endsWith("?") || text.endsWith("\uFF1F")) {
        t.cards.put("reply_options", StubServer.arr(parts.take(3).map { "再说说「${it.take(30)}」" }))
    }
    if ("总结" in text || "summary" in low) {
        val sentences = text.split(SENTENCES).filter { it.isNotBlank() }
        t.cards.put("summary_card", JSONObject().put("source", "platform").put("title", "总结:$title")
            .put("conclusion", sentences.firstOrNull()?.trim() ?: text)
            .put("metrics", StubServer.arr(listOf(metric("字数", text.count { !it.isWhitespace() }), metric("词句", parts.size), metric("句子", sentences.size)))))
    }
    if ("邮件" in text || "email" in low) {
        val to = EMAIL.findAll(text).map { it.value }.distinct().toList().ifEmpty { listOf(mailAddress(u)) }
        val a = JSONObject().put("id", nid("act")).put("kind", "email").put("status", "pending").put("task_id", t.id)
            .put("conversation_id", t.conversationId)
            .put("email", JSONObject().put("to", StubServer.arr(to)).put("cc", JSONArray()).put("bcc", JSONArray())
                .put("subject", title).put("text", t.reply).put("has_html", false)
                .put("attachments", StubServer.arr(fileIds.mapNotNull { u.files[it]?.name })))
            .put("file_ids", StubServer.arr(fileIds))
            .put("created_at", StubServer.iso(t.createdAt)).put("expires_at", StubServer.iso(t.createdAt + 24 * 3600_000L))
        u.actions[a.getString("id")] = a
        t.cards.put("action_ids", StubServer.arr(listOf(a.getString("id"))))
    }
    if ("页面" in text || "简报" in text || "live page" in low) {
        val existing = u.livePages.values.firstOrNull { it.optString("title") == title && !it.optBoolean("archived") }
        val sentences = text.split(SENTENCES).map { it.trim() }.filter { it.isNotEmpty() }
        val p = existing ?: JSONObject().put("id", nid("lp")).put("revision", 0).put("seen_revision", 0).put("pinned", false)
        val rev = p.optInt("revision") + 1
        p.put("kind", if ("简报" in text) "daily_briefing" else "agent_page").put("title", title)
            .put("schedule_text", if ("简报" in text) "每天 08:00" else "随对话更新")
            .put("updated_at", StubServer.iso(t.endsAt)).put("last_refresh_at", StubServer.iso(t.endsAt))
            .put("data_date", StubServer.iso(t.endsAt).take(10)).put("revision", rev)
            .put("state", "fresh").put("state_text", "已更新").put("conclusion", t.reply.lineSequence().first())
            .put("metrics", StubServer.arr(listOf(metric("字数", text.count { !it.isWhitespace() }), metric("句子", sentences.size), metric("版本", rev))))
            .put("conversation_id", t.conversationId).put("latest_message_id", t.assistantMessageId ?: JSONObject.NULL)
            .put("content", JSONObject().put("conclusion", t.reply.lineSequence().first())
                .put("sections", StubServer.arr(listOf(JSONObject().put("heading", "你的原话")
                    .put("items", StubServer.arr(sentences.take(12).map { JSONObject().put("text", it) })))))
                .put("body_markdown", t.reply).put("data_as_of", StubServer.iso(t.endsAt)))
        u.livePages[p.getString("id")] = p
        t.cards.put("live_page_id", p.getString("id"))
    }
    if ("澄清" in text || "问我" in text) {
        val options = (if (parts.size >= 2) parts.take(5) else listOf("是", "不是"))
            .mapIndexed { i, s -> JSONObject().put("id", "o${i + 1}").put("label", s.take(40)) }
        val c = JSONObject().put("id", nid("clar")).put("task_id", t.id).put("conversation_id", t.conversationId)
            .put("status", "waiting").put("request", JSONObject().put("version", 1).put("mode", "required")
                .put("questions", StubServer.arr(listOf(JSONObject().put("id", "q1").put("prompt", "「$title」里你指的是哪一个?")
                    .put("options", StubServer.arr(options)).put("allowFreeText", true)))))
        u.clarifications[c.getString("id")] = c
        t.reply = "在继续之前想先确认一下。\n\n" + t.reply
        t.logicalWork = JSONObject().put("state", "waiting_user").put("question_id", c.getString("id")).put("continued", false)
    }
    if ("生成文件" in text) {
        val f = StoredFile(nid("f"), "reply-${t.id}.txt", "text/plain", t.reply.toByteArray(), "outbound", StubServer.iso(t.endsAt))
        u.files[f.id] = f
    }
}

internal fun actionJson(a: JSONObject): JSONObject = JSONObject(a.toString()).apply { remove("file_ids"); remove("task_id") }

/** A live page's summary: the page without its content. */
internal fun livePageSummary(p: JSONObject): JSONObject = JSONObject(p.toString()).apply { remove("content"); remove("archived"); remove("last_refresh_at") }

/** Puts the turn's cards (in their current state) into [target]. */
internal fun StubServer.putCards(u: User, t: Task, target: JSONObject) {
    t.cards.optJSONArray("reply_options")?.let { target.put("reply_options", it) }
    t.cards.optJSONObject("summary_card")?.let { target.put("summary_card", it) }
    t.cards.optJSONArray("action_ids")?.let { ids ->
        target.put("pending_actions", StubServer.arr((0 until ids.length()).mapNotNull { u.actions[ids.getString(it)]?.let(::actionJson) }))
    }
    t.cards.optString("live_page_id").takeIf { it.isNotEmpty() }?.let { id ->
        u.livePages[id]?.takeIf { !it.optBoolean("archived") }?.let { p ->
            target.put("live_page", livePageSummary(p).put("role", "update").put("is_latest", p.optString("latest_message_id") == t.assistantMessageId))
        }
    }
}

private fun splitAddrs(v: Any?): JSONArray = when (v) {
    is JSONArray -> v
    is String -> StubServer.arr(v.split(',', '\uFF0C', ';').map { it.trim() }.filter { it.isNotEmpty() })
    else -> JSONArray()
}

internal fun StubServer.cardRoutes() {
    fun action(u: User, id: String) = u.actions[id] ?: throw ApiFail(404, "ACTION_NOT_FOUND", "卡片不存在")
    on("GET", "/api/actions/{id}") { req -> JSONObject().put("action", actionJson(action(req.me, req.p("id")))) }
    on("POST", "/api/actions/{id}/confirm") { req ->
        val u = req.me; val a = action(u, req.p("id"))
        if (a.optString("status") != "pending") throw ApiFail(409, "ACTION_NOT_PENDING", "这张卡片已处理")
        val email = a.getJSONObject("email")
        req.json.optJSONObject("email")?.let { e ->
            if (e.has("to")) email.put("to", splitAddrs(e.opt("to")))
            if (e.has("cc")) email.put("cc", splitAddrs(e.opt("cc")))
            if (e.has("subject")) email.put("subject", e.optString("subject"))
            if (e.has("text")) email.put("text", e.optString("text"))
        }
        val to = email.getJSONArray("to")
        if (to.length() == 0 || (0 until to.length()).any { !EMAIL.matches(to.getString(it)) })
            throw ApiFail(400, "VALIDATION_ERROR", "收件人地址不对")
        a.put("status", "sent").put("decided_at", StubServer.now())
        recordSentMail(u, email, a.optJSONArray("file_ids"))
        JSONObject().put("action", actionJson(a))
    }
    on("POST", "/api/actions/{id}/cancel") { req ->
        val a = action(req.me, req.p("id"))
        if (a.optString("status") != "pending") throw ApiFail(409, "ACTION_NOT_PENDING", "这张卡片已处理")
        a.put("status", "cancelled").put("decided_at", StubServer.now())
        JSONObject().put("action", actionJson(a))
    }
    on("GET", "/api/actions/{id}/attachments/{index}") { req ->
        val u = req.me; val a = action(u, req.p("id"))
        val ids = a.optJSONArray("file_ids") ?: JSONArray()
        val i = req.p("index").toIntOrNull()?.takeIf { it in 0 until ids.length() } ?: throw ApiFail(404, "ATTACHMENT_NOT_FOUND", "附件不存在")
        val f = u.files[ids.getString(i)] ?: throw ApiFail(404, "ATTACHMENT_NOT_FOUND", "附件已删除")
        StubServer.bytes(f.bytes, f.mime).setHeader("Content-Disposition", "attachment; filename=\"${f.name}\"")
    }

    fun page(u: User, id: String) = u.livePages[id]?.takeIf { !it.optBoolean("archived") } ?: throw ApiFail(404, "LIVE_PAGE_NOT_FOUND", "页面已不存在")
    on("GET", "/api/live-pages") { req ->
        val rows = req.me.livePages.values.filter { !it.optBoolean("archived") }
            .sortedWith(compareByDescending<JSONObject> { it.optBoolean("pinned") }.thenByDescending { it.optString("updated_at") })
        JSONObject().put("pages", StubServer.arr(rows.map(::livePageSummary)))
    }
    on("GET", "/api/live-pages/{id}") { req -> JSONObject().put("page", JSONObject(page(req.me, req.p("id")).toString()).apply { remove("archived") }) }
    on("PATCH", "/api/live-pages/{id}") { req ->
        val p = page(req.me, req.p("id"))
        if (req.json.has("pinned")) p.put("pinned", req.json.optBoolean("pinned"))
        if (req.json.has("seen_revision")) p.put("seen_revision", req.json.optInt("seen_revision").coerceIn(0, p.optInt("revision")))
        JSONObject().put("page", JSONObject(p.toString()).apply { remove("archived") })
    }
    on("POST", "/api/live-pages/{id}/archive") { req -> page(req.me, req.p("id")).put("archived", true); null }
}
