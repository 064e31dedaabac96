/*
 * Stand-in for the product's backend; the agent/model is NOT rebuilt. Conversations, messages, the task
 * stream, task polling/stop, follow-ups and clarifications.
 *
 * THE REPLY RULE (no model, nothing canned): for the user's text T the reply is
 *     收到:T
 *     (N 个字,M 个词句)倒过来读是:reverse(T)
 * where N counts the characters of T (spaces excluded) and M the pieces split on whitespace/punctuation;
 * with attached files a line "收到 K 个附件:name(size 字节);…" follows (alone when T is empty).
 * A clarification answer is replied to with "收到你的回答:" + the answers, in a continuation turn; the asking
 * task's logical_work is answer_received until that turn ends, then completed. Besides the text, a turn yields
 * (see Cards.kt for their contents, all taken from T):
 *   - T contains "澄清" or "问我"             -> a clarification (options from T's pieces) and logical_work waiting_user;
 *   - T contains "邮件" or "email"            -> an email action card (to = addresses in T, else the account's mailbox);
 *   - T contains "页面", "简报" or "live page" -> a live page (sections = T's sentences);
 *   - T contains "总结" or "summary"          -> a summary card;
 *   - T contains "生成文件"                    -> an outbound file reply-<task>.txt holding the reply;
 *   - T ends with a question mark (ASCII or full-width) -> reply options built from T's pieces.
 * A turn "runs" for StubServer.turnMillis; the SSE stream is paced over that time (a stop ends it with
 * task.failed TASK_STOPPED, a steer adds the follow-up to the reply) and polling shows it running until
 * then. A queued follow-up starts when the turn before it ends (advanced lazily on access).
 */
package vip.goldclaw.clawdesk.stubserver

import org.json.JSONArray
import org.json.JSONObject

private val PIECES = Regex("[\\s,\uFF0C。.!\uFF01?\uFF1F;\uFF1B、:\uFF1A]+")

/** The reply rule (see the top of this file). */
fun replyFor(text: String, files: List<StoredFile> = emptyList()): String {
    val t = text.trim()
    val chars = t.count { !it.isWhitespace() }
    val pieces = t.split(PIECES).filter { it.isNotBlank() }.size
    val parts = mutableListOf<String>()
    if (t.isNotEmpty()) parts += "收到:$t\n\n($chars 个字,$pieces 个词句)倒过来读是:${t.reversed()}"
    if (files.isNotEmpty()) parts += "收到 ${files.size} 个附件:" + files.joinToString(";") { "${it.name}(${it.bytes.size} 字节)" }
    return parts.joinToString("\n\n")
}

internal fun pieces(text: String): List<String> = text.split(PIECES).map { it.trim() }.filter { it.isNotEmpty() }

internal fun StubServer.conv(u: User, id: String): JSONObject =
    u.conversations[id]?.takeIf { it.optString("status") != "deleted" } ?: throw ApiFail(404, "CONVERSATION_NOT_FOUND", "会话不存在")

internal fun StubServer.newConversation(u: User, title: String, kind: String? = null): JSONObject {
    val c = JSONObject().put("id", nid("c")).put("title", title).put("pinned", false).put("status", "active")
        .put("source_type", "internal").put("updated_at", StubServer.now()).put("created_at", StubServer.now())
    if (kind != null) c.put("collection", kind)
    u.conversations[c.getString("id")] = c
    u.messages[c.getString("id")] = mutableListOf()
    return c
}

/**
 * A turn has no work behind it. It counts as running purely by the clock, from createdAt until
 * endsAt, which is createdAt plus turnMillis, unless it was stopped first.
 */
private fun Task.running(now: Long = System.currentTimeMillis()) = !stopped && now < endsAt

/** The status the client reads for [t]. */
internal fun Task.status(): String = when {
    stopped -> "failed"
    running() -> "running"
    else -> "succeeded"
}

/** The text shown so far: a prefix of the reply in proportion to the elapsed time. */
internal fun Task.partial(now: Long = System.currentTimeMillis()): String {
    if (stopped) return stoppedContent ?: ""
    if (now >= endsAt) return reply
    // The text grows with elapsed time rather than with generated output. For example, a
    // 100-character reply in a 1000 ms turn shows its first 25 characters at 250 ms, and the whole
    // reply from 1000 ms on.
    val frac = (now - createdAt).toDouble() / (endsAt - createdAt).coerceAtLeast(1)
    return reply.take((reply.length * frac).toInt().coerceIn(0, reply.length))
}

/** Starts a turn at [start]: stores the user row (unless [userRow] is false), the reply row, cards and usage. */
internal fun StubServer.runTurn(u: User, convId: String, text: String, fileIds: List<String>, start: Long,
                                userRow: Boolean = true, replyText: String? = null): Task {
    val c = conv(u, convId)
    val reply = replyText ?: replyFor(text, fileIds.mapNotNull { u.files[it] })
    val rows = u.messages.getOrPut(convId) { mutableListOf() }
    val t = Task(nid("task"), convId, text, reply, start, start + turnMillis)
    u.tasks[t.id] = t
    if (userRow) {
        val atts = JSONArray()
        fileIds.mapNotNull { u.files[it] }.forEach { f ->
            atts.put(JSONObject().put("id", f.id).put("original_name", f.name).put("mime_type", f.mime)
                .put("download_path", "/api/files/${f.id}/download"))
        }
        rows += JSONObject().put("id", nid("m")).put("role", "user").put("content", text).put("task_id", t.id)
            .put("created_at", StubServer.iso(start)).put("attachments", atts)
    }
    val row = JSONObject().put("id", nid("m")).put("role", "assistant").put("task_id", t.id)
        .put("created_at", StubServer.iso(t.endsAt))
    t.assistantMessageId = row.getString("id")
    buildCards(u, t, fileIds)
    rows += row
    val seed = text.trim().lineSequence().first().take(20).ifEmpty { fileIds.firstNotNullOfOrNull { u.files[it]?.name }?.take(20) ?: "" }
    if (seed.isNotEmpty() && c.optString("title").let { it.isEmpty() || it == "新对话" }) {
        c.put("title", seed)
        t.cards.put("conversation_title", seed)
    }
    c.put("updated_at", StubServer.iso(start)).put("last_message_at", StubServer.iso(t.endsAt))
    u.usage += JSONObject().put("id", nid("usage")).put("created_at", StubServer.iso(start)).put("request_text", text)
        .put("input_tokens", t.usageIn).put("output_tokens", t.usageOut).put("total_tokens", t.usageIn + t.usageOut)
        .put("model_display_name", "规则替身").put("request_kind", "chat").put("reply_excerpt", t.reply.take(60))
        .put("task_id", t.id)
    return t
}

/** The message row of [row] as it reads now (reply rows of running turns are hidden). */
internal fun StubServer.messageRow(u: User, row: JSONObject): JSONObject? {
    if (row.optString("role") != "assistant") return row
    val t = u.tasks[row.optString("task_id")] ?: return row
    if (t.running()) return null
    val out = JSONObject(row.toString()).put("content", if (t.stopped) t.partial() + "(已停止)" else t.reply)
        .put("token_input", t.usageIn).put("token_output", t.usageOut)
    if (t.stopped) out.put("metadata", JSONObject().put("stopped", true).put("stop_reason", "user"))
        .put("source_message_id", "clawdesk:task-stopped:${t.id}")
    else putCards(u, t, out)
    return out
}

/** Runs queued follow-ups whose turn before has ended and settles running ones. */
internal fun StubServer.advance(u: User, convId: String) {
    val now = System.currentTimeMillis()
    while (true) {
        u.followups.values.filter { it.optString("conversation_id") == convId && it.optString("state") == "running" }.forEach { f ->
            val t = u.tasks[f.optString("task_id")]
            if (t != null && !t.running(now)) f.put("state", if (t.stopped) "failed" else "completed").put("updated_at", StubServer.now())
        }
        val last = u.tasks.values.lastOrNull { it.conversationId == convId }
        if (last != null && last.running(now)) return
        val next = u.followups.values.filter { it.optString("conversation_id") == convId && it.optString("state") == "queued" }
            .minByOrNull { it.optInt("queue_rank") } ?: return
        // The queued turn is back-dated to when the previous turn ended, capped at now, so it may
        // already be over when first read. For example, if the previous turn ended 5 s ago and
        // turnMillis is 2 s, the new turn ended 3 s ago, and the loop goes straight on to the next
        // queued follow-up.
        val start = maxOf(last?.endsAt ?: now, next.optLong("created_ms")).coerceAtMost(now)
        val files = next.optJSONArray("file_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val t = runTurn(u, convId, next.optString("message"), files, start)
        next.put("state", "running").put("task_id", t.id).put("updated_at", StubServer.now())
    }
}

internal fun StubServer.activeTask(u: User, convId: String): Task? =
    u.tasks.values.lastOrNull { it.conversationId == convId }?.takeIf { it.running() }

private fun sse(event: String?, data: Any): String = (if (event != null) "event: $event\n" else "") + "data: $data\n\n"

internal fun StubServer.taskJson(u: User, t: Task): JSONObject {
    val output = JSONObject().put("content", t.partial())
    val task = JSONObject().put("id", t.id).put("conversation_id", t.conversationId).put("status", t.status())
        .put("created_at", StubServer.iso(t.createdAt)).put("output", output)
        .put("usage", JSONObject().put("input_tokens", t.usageIn).put("output_tokens", if (t.running()) t.partial().length else t.usageOut))
    val out = JSONObject().put("task", task)
    if (t.stopped) {
        task.put("error_code", "TASK_STOPPED").put("presentation", JSONObject().put("version", 1).put("state", "stopped"))
        out.put("error_code", "TASK_STOPPED")
    } else if (!t.running()) {
        putCards(u, t, output); putCards(u, t, out)
        output.put("total_tokens", t.usageIn + t.usageOut)
    }
    if (t.continuation?.running() == false && t.logicalWork?.optString("state") == "answer_received") t.logicalWork?.put("state", "completed")
    t.logicalWork?.let { out.put("logical_work", it) }
    return out
}

/** What `POST /api/tasks/stream` answers once the turn is stored: the front socket streams it live. */
class StreamReply(val user: User, val task: Task, val fileIds: List<String>, val caps: String)

/**
 * Writes the SSE stream of a turn: task.started, the process (thinking / tool / timeline, see below), then
 * assistant.delta with the full text so far at steps
 * spread over the turn, task.steer when a follow-up is merged, and at the end task.completed + [DONE], or
 * task.failed TASK_STOPPED with the partial text when the turn was stopped meanwhile.
 */
internal fun StubServer.liveStream(out: java.io.OutputStream, r: StreamReply) {
    val u = r.user; val t = r.task; val steps = 6
    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".toByteArray())
    out.write(sse("task.started", JSONObject().put("task_id", t.id).put("conversation_id", t.conversationId)).toByteArray()); out.flush()
    // The process before the first text, all taken from the turn: a thinking block when the client asks for
    // it (caps "thinking"), a read_file tool step per attached file, and the timeline of both.
    val process = synchronized(lock) {
        val items = mutableListOf<JSONObject>(); val ev = StringBuilder()
        if ("thinking" in r.caps.split(',').map { it.trim() }) {
            // The thinking block is a fixed sentence built from T's length, and its duration is a
            // fixed 10 ms, not reasoning from a model.
            val think = "用户写了 ${t.userText.trim().length} 个字,按规则回显并倒过来读。"
            ev.append(sse("task.thinking", JSONObject().put("block", 0).put("text", think).put("done", true).put("duration_ms", 10)))
            items += JSONObject().put("kind", "thinking").put("text", think).put("duration_ms", 10)
        }
        r.fileIds.mapNotNull { u.files[it] }.forEach { f ->
            ev.append(sse("task.tool", JSONObject().put("name", "read_file").put("phase", "start").put("detail", f.name)))
            // No file is read. The reported duration is 1 + size/1024 ms, so a 5000-byte file
            // shows 5 ms.
            ev.append(sse("task.tool", JSONObject().put("name", "read_file").put("phase", "end").put("detail", f.name).put("duration_ms", 1 + f.bytes.size / 1024)))
            items += JSONObject().put("kind", "tool").put("name", "read_file").put("phase", "end").put("detail", f.name).put("duration_ms", 1 + f.bytes.size / 1024)
        }
        if (items.isNotEmpty()) ev.append(sse("task.timeline", JSONObject().put("version", 1).put("revision", 1).put("items", StubServer.arr(items)).put("order_complete", true)))
        ev.toString()
    }
    out.write(process.toByteArray()); out.flush()
    var step = 1; var done = false; val announced = HashSet<String>()
    while (!done) {
        // Each 20 ms pass sends at most one delta, at the points createdAt + duration·k/7 for k
        // from 1 to 6. With turnMillis 1400 these fall every 200 ms, and from 1400 ms on the
        // endsAt branch wins and completes the stream.
        Thread.sleep(20)
        val events = synchronized(lock) {
            val now = System.currentTimeMillis(); val ev = mutableListOf<String>()
            u.followups.values.filter { it.optString("task_id") == t.id && it.optString("state") == "steered" && announced.add(it.optString("id")) }.forEach {
                ev += sse("task.steer", JSONObject().put("state", "consumed").put("followup_id", it.optString("id")).put("client_id", it.optString("client_id")))
            }
            when {
                t.stopped -> { done = true; ev += sse("task.failed", JSONObject().put("code", "TASK_STOPPED").put("message", "已停止").put("partial_content", t.partial())) }
                now >= t.endsAt -> {
                    done = true
                    val c = JSONObject().put("task", JSONObject().put("id", t.id).put("status", "succeeded")
                        .put("output", JSONObject().put("content", t.reply).put("total_tokens", t.usageIn + t.usageOut)
                            .put("month_total_tokens", u.usage.sumOf { it.optInt("total_tokens") }))
                        .put("usage", JSONObject().put("input_tokens", t.usageIn).put("output_tokens", t.usageOut)))
                    putCards(u, t, c)
                    t.cards.optString("conversation_title").takeIf { it.isNotEmpty() }?.let { c.put("conversation_title", it) }
                    ev += sse("task.completed", c) + sse(null, "[DONE]")
                }
                now >= t.createdAt + (t.endsAt - t.createdAt) * step / (steps + 1) -> {
                    step++; t.partial(now).takeIf { it.isNotEmpty() }?.let { ev += sse("assistant.delta", JSONObject().put("content", it)) }
                }
            }
            ev
        }
        events.forEach { out.write(it.toByteArray()) }
        out.flush()
    }
}

internal fun StubServer.followupJson(f: JSONObject): JSONObject {
    val out = JSONObject(f.toString()); out.remove("created_ms"); out.remove("draft_id")
    return out.put("status", f.optString("state"))
}

internal fun StubServer.queueJson(u: User, convId: String): JSONObject {
    val a = activeTask(u, convId)
    return JSONObject().put("version", 1).put("active_task_id", a?.id ?: JSONObject.NULL).put("steer_ready", a != null)
}

internal fun StubServer.followup(u: User, id: String): JSONObject =
    u.followups[id] ?: throw ApiFail(404, "RESOURCE_NOT_FOUND", "排队消息不存在")

private fun fileIdsOf(req: Req): List<String> = req.json.optJSONArray("file_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

internal fun StubServer.chatRoutes() {
    on("GET", "/api/conversations") { req ->
        val rows = req.me.conversations.values.filter { it.optString("status") == "active" }
            .sortedWith(compareByDescending<JSONObject> { it.optBoolean("pinned") }.thenByDescending { it.optString("updated_at") })
        JSONObject().put("conversations", StubServer.arr(rows))
    }
    on("POST", "/api/conversations") { req ->
        JSONObject().put("conversation", newConversation(req.me, req.str("title").ifEmpty { "新对话" }))
    }
    on("PATCH", "/api/conversations/{id}") { req ->
        val c = conv(req.me, req.p("id"))
        if (req.json.has("title")) c.put("title", req.need("title"))
        if (req.json.has("pinned")) c.put("pinned", req.json.optBoolean("pinned"))
        if (req.json.has("status")) {
            val s = req.str("status")
            if (s !in setOf("active", "archived", "deleted")) throw ApiFail(400, "VALIDATION_ERROR", "status 不对:$s")
            c.put("status", s)
        }
        c.put("updated_at", StubServer.now())
        JSONObject().put("conversation", c)
    }
    on("POST", "/api/conversations/collections/share") { req ->
        val c = req.me.conversations.values.firstOrNull { it.optString("collection") == "share" && it.optString("status") != "deleted" }
            ?: newConversation(req.me, "分享收集", "share")
        JSONObject().put("conversation", c)
    }
    on("GET", "/api/conversations/{id}/messages") { req ->
        val u = req.me; val id = req.p("id"); conv(u, id); advance(u, id)
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 100
        var rows = u.messages[id].orEmpty().mapNotNull { messageRow(u, it) }
        req.q("before")?.takeIf { it.isNotEmpty() }?.let { b ->
            val i = rows.indexOfFirst { it.optString("id") == b }
            if (i < 0) throw ApiFail(400, "INVALID_CURSOR", "before 无效")
            rows = rows.subList(0, i)
        }
        val page = rows.takeLast(limit)
        JSONObject().put("items", StubServer.arr(page)).put("conversation_id", id)
            .put("next_cursor", if (rows.size > page.size) page.first().optString("id") else JSONObject.NULL)
    }

    on("POST", "/api/tasks/stream") { req ->
        val u = req.me
        val convId = req.need("conversation_id"); conv(u, convId); advance(u, convId)
        val text = req.str("message"); val files = fileIdsOf(req)
        if (text.isBlank() && files.isEmpty()) throw ApiFail(400, "VALIDATION_ERROR", "消息为空")
        files.forEach { if (it !in u.files) throw ApiFail(400, "FILE_NOT_FOUND", "附件不存在:$it") }
        if (files.size > 10) throw ApiFail(400, "VALIDATION_ERROR", "附件最多 10 个")
        if (u.followups.values.any { it.optString("conversation_id") == convId && it.optString("state") in setOf("queued", "running") }) {
            // Follow-ups still pending: keep the message as a retained follow-up and say so.
            val draft = nid("draft")
            val f = JSONObject().put("id", nid("fu")).put("client_id", draft).put("conversation_id", convId)
                .put("after_task_id", u.tasks.values.lastOrNull { it.conversationId == convId }?.id ?: JSONObject.NULL)
                .put("task_id", JSONObject.NULL).put("message", text).put("file_ids", StubServer.arr(files))
                .put("state", "retained").put("draft_id", draft).put("updated_at", StubServer.now())
            u.followups[f.getString("id")] = f
            throw ApiFail(409, "FOLLOWUP_QUEUE_PENDING_SAVED", "前面还有排队的消息,这条已保存",
                JSONObject().put("draft_id", draft).put("followup", followupJson(f)))
        }
        StreamReply(u, runTurn(u, convId, text, files, System.currentTimeMillis()), files, req.header("x-clawdesk-caps") ?: "")
    }
    on("GET", "/api/tasks/{id}") { req ->
        val u = req.me
        val t = u.tasks[req.p("id")] ?: throw ApiFail(404, "TASK_NOT_FOUND", "任务不存在")
        advance(u, t.conversationId)
        taskJson(u, t)
    }
    on("POST", "/api/tasks/{id}/cancel") { req ->
        val u = req.me
        val t = u.tasks[req.p("id")] ?: throw ApiFail(404, "TASK_NOT_FOUND", "任务不存在")
        if (t.running()) { t.stoppedContent = t.partial(); t.stopped = true; t.endsAt = System.currentTimeMillis() }
        taskJson(u, t)
    }

    // Follow-ups
    on("POST", "/api/tasks/followups") { req ->
        val u = req.me
        val convId = req.need("conversation_id"); conv(u, convId); advance(u, convId)
        val clientId = req.need("client_id"); val after = req.need("after_task_id")
        if (after !in u.tasks) throw ApiFail(404, "TASK_NOT_FOUND", "前一个任务不存在")
        u.followups.values.firstOrNull { it.optString("client_id") == clientId && it.optString("conversation_id") == convId }?.let {
            return@on JSONObject().put("followup", followupJson(it))     // the same send again
        }
        val text = req.str("message")
        if (text.isBlank()) throw ApiFail(400, "VALIDATION_ERROR", "消息为空")
        val rank = (u.followups.values.filter { it.optString("conversation_id") == convId }.maxOfOrNull { it.optInt("queue_rank") } ?: 0) + 1
        val f = JSONObject().put("id", nid("fu")).put("client_id", clientId).put("conversation_id", convId)
            .put("after_task_id", after).put("task_id", JSONObject.NULL).put("message", text)
            .put("file_ids", StubServer.arr(fileIdsOf(req))).put("state", "queued").put("queue_rank", rank)
            .put("updated_at", StubServer.now()).put("created_ms", System.currentTimeMillis())
        u.followups[f.getString("id")] = f
        advance(u, convId)
        JSONObject().put("followup", followupJson(f))
    }
    on("GET", "/api/tasks/followups") { req ->
        val u = req.me; val convId = req.q("conversation_id") ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 conversation_id")
        conv(u, convId); advance(u, convId)
        val rows = u.followups.values.filter { it.optString("conversation_id") == convId }.sortedBy { it.optInt("queue_rank") }
        JSONObject().put("followups", StubServer.arr(rows.map { followupJson(it) })).put("queue", queueJson(u, convId))
    }
    on("PATCH", "/api/tasks/followups/{id}") { req ->
        val u = req.me; val f = followup(u, req.p("id")); advance(u, f.optString("conversation_id"))
        if (f.optString("state") !in setOf("queued", "retained")) throw ApiFail(409, "FOLLOWUP_NOT_EDITABLE", "这条消息已开始处理")
        val base = req.str("base_updated_at")
        if (base.isNotEmpty() && base != f.optString("updated_at")) throw ApiFail(409, "FOLLOWUP_STALE", "消息已被修改", JSONObject().put("followup", followupJson(f)))
        f.put("message", req.need("message")).put("updated_at", StubServer.now())
        JSONObject().put("followup", followupJson(f))
    }
    on("DELETE", "/api/tasks/followups/{id}") { req ->
        val u = req.me; val f = followup(u, req.p("id")); advance(u, f.optString("conversation_id"))
        if (f.optString("state") !in setOf("queued", "retained")) throw ApiFail(409, "FOLLOWUP_NOT_CANCELABLE", "这条消息已开始处理")
        f.put("state", "cancelled").put("updated_at", StubServer.now())
        JSONObject().put("followup", followupJson(f))
    }
    on("POST", "/api/tasks/followups/{id}/steer") { req ->
        val u = req.me; val f = followup(u, req.p("id")); val convId = f.optString("conversation_id"); advance(u, convId)
        val active = activeTask(u, convId)
        val wanted = req.str("task_id")
        if (f.optString("state") != "queued" || active == null || (wanted.isNotEmpty() && wanted != active.id))
            throw ApiFail(409, "FOLLOWUP_NOT_STEERABLE", "当前回复已结束,无法并入")
        // Steering only appends the follow-up's text, after the 补充: marker, to the fixed reply.
        // Since the reply gets longer, partial() shows a different prefix length from then on.
        active.reply += "\n\n补充:" + f.optString("message")
        f.put("state", "steered").put("task_id", active.id).put("updated_at", StubServer.now())
            .put("presentation", JSONObject().put("supplement", JSONObject().put("mode", "steer_consumed").put("label", "已并入当前回复")))
        JSONObject().put("followup", followupJson(f))
    }
    on("PUT", "/api/tasks/followups/order") { req ->
        val u = req.me; val convId = req.need("conversation_id"); conv(u, convId); advance(u, convId)
        val ids = req.json.optJSONArray("followup_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val queued = u.followups.values.filter { it.optString("conversation_id") == convId && it.optString("state") == "queued" }
        if (ids.toSet() != queued.map { it.optString("id") }.toSet() || ids.size != queued.size)
            throw ApiFail(409, "FOLLOWUP_ORDER_STALE", "队列已变化", JSONObject().put("followups", StubServer.arr(queued.sortedBy { it.optInt("queue_rank") }.map { followupJson(it) })))
        ids.forEachIndexed { i, id -> u.followups[id]!!.put("queue_rank", i + 1).put("updated_at", StubServer.now()) }
        JSONObject().put("followups", StubServer.arr(ids.map { followupJson(u.followups[it]!!) }))
    }
    on("POST", "/api/tasks/followups/verify-retained") { req ->
        val u = req.me; val convId = req.need("conversation_id"); val draft = req.need("draft_id")
        val f = u.followups.values.firstOrNull { it.optString("conversation_id") == convId && it.optString("draft_id") == draft && it.optString("state") == "retained" }
        if (f == null || f.optString("message") != req.str("message")) JSONObject().put("matched", false)
        else JSONObject().put("matched", true).put("followup", followupJson(f))
    }

    // Clarifications
    on("GET", "/api/tasks/clarifications") { req ->
        val u = req.me; val convId = req.q("conversation_id") ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 conversation_id")
        val rows = u.clarifications.values.filter { it.optString("conversation_id") == convId && it.optString("status") == "waiting" }
            .filter { u.tasks[it.optString("task_id")]?.running() != true }
        JSONObject().put("clarifications", StubServer.arr(rows.map { JSONObject(it.toString()).apply { remove("conversation_id") } }))
    }
    on("POST", "/api/tasks/clarifications/{id}/answer") { req ->
        val u = req.me
        val c = u.clarifications[req.p("id")] ?: throw ApiFail(404, "RESOURCE_NOT_FOUND", "问题不存在")
        if (c.optString("status") != "waiting") throw ApiFail(409, "CLARIFICATION_CLOSED", "这个问题已回答或取消")
        val answers = req.json.optJSONArray("answers") ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 answers")
        val qs = c.getJSONObject("request").getJSONArray("questions")
        val said = (0 until answers.length()).map { i ->
            val a = answers.getJSONObject(i)
            val q = (0 until qs.length()).map { qs.getJSONObject(it) }.firstOrNull { it.optString("id") == a.optString("questionId") }
                ?: throw ApiFail(400, "VALIDATION_ERROR", "未知问题 ${a.optString("questionId")}")
            val opts = q.getJSONArray("options")
            val label = (0 until opts.length()).map { opts.getJSONObject(it) }.firstOrNull { it.optString("id") == a.optString("optionId") }?.optString("label")
            listOfNotNull(label, a.optString("text").takeIf { it.isNotBlank() }).joinToString(",")
        }.filter { it.isNotEmpty() }
        if (said.isEmpty()) throw ApiFail(400, "VALIDATION_ERROR", "回答为空")
        c.put("status", "answered").put("answer_id", req.str("answer_id"))
        u.tasks[c.optString("task_id")]?.logicalWork = JSONObject().put("state", "answer_received").put("question_id", c.optString("id")).put("continued", true)
        val text = said.joinToString(";")
        u.tasks[c.optString("task_id")]?.continuation =
            runTurn(u, c.optString("conversation_id"), text, emptyList(), System.currentTimeMillis(), userRow = false, replyText = "收到你的回答:$text\n\n" + replyFor(text))
        null
    }
    on("DELETE", "/api/tasks/clarifications/{id}") { req ->
        val u = req.me
        val c = u.clarifications[req.p("id")] ?: throw ApiFail(404, "RESOURCE_NOT_FOUND", "问题不存在")
        c.put("status", "cancelled")
        u.tasks[c.optString("task_id")]?.logicalWork = JSONObject().put("state", "cancelled").put("question_id", c.optString("id"))
        null
    }
}
