package vip.goldclaw.clawdesk.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.TurnUsage
import vip.goldclaw.clawdesk.cards.TurnCards

object Api {
    private val refreshLock = Prefs.sessionLock
    private val capsHeaders = mapOf(
        "X-Clawdesk-Caps" to "steer,thinking,reply-options,action-cards,summary-cards,live-pages",
    )

    class FollowupSession(internal val baseUrl: String, internal val revision: Long)

    fun smsRegister(
        phone: String,
        code: String,
        referralCode: String,
        session: FollowupSession? = null,
    ) {
        // The session is captured before the request so applyLogin can check it against the state
        // the request started from.
        val requestSession = session ?: captureRequestSession()
        val body = JSONObject().put("phone", phone).put("code", code)
        // An empty referral code is omitted rather than sent as an empty string.
        if (referralCode.isNotEmpty()) body.put("referral_code", referralCode)
        val data = request(
            "POST", "/api/auth/sms/register", body,
            session = requestSession,
        )
        applyLogin(data, requestSession)
    }

    fun logout(session: FollowupSession? = null) {
        val logoutSession: FollowupSession
        val refreshToken: String?
        synchronized(refreshLock) {
            // A caller holding a stale session cannot log out whatever session has replaced it.
            if (session != null && !sessionMatchesLocked(session)) return
            // Bumping the revision before the network call gives every session captured earlier an
            // older revision. Their late results then fail the session checks before caching or
            // applying.
            Prefs.sessionRevision += 1
            logoutSession = FollowupSession(Prefs.baseUrl, Prefs.sessionRevision)
            refreshToken = Prefs.refreshToken
        }
        // A failed server logout is ignored, so local credentials are still cleared below.
        runCatching {
            request(
                "POST",
                "/api/auth/logout",
                JSONObject().apply {
                    if (refreshToken != null) put("refresh_token", refreshToken)
                },
                session = logoutSession,
            )
        }
        synchronized(refreshLock) {
            // If another login or logout moved the revision during the request, that newer state
            // is left untouched.
            if (!sessionMatchesLocked(logoutSession)) return
            Prefs.token = null
            Prefs.taskNotificationSession = null
            Prefs.refreshToken = null
            Prefs.lastConversationId = null
            Prefs.applyPendingBaseUrlAfterLogout()
            Prefs.clearBootCache()
            runCatching { Prefs.avatarFile.delete() }
            Prefs.avatarEtag = null
        }
    }

    fun me(): Me? {
        val u = request("GET", "/api/me").optJSONObject("user") ?: return null
        val binding = u.optJSONObject("wechat_binding_notice")?.let {
            val boundAt = strOrNull(it, "bound_at")
            val noticeUntil = strOrNull(it, "notice_until")
            // A notice is built only when both timestamps are present.
            if (boundAt != null && noticeUntil != null) {
                WeChatBindingNotice(boundAt = boundAt, noticeUntil = noticeUntil)
            } else null
        }
        return Me(
            phoneOrEmail = str(u, "phone").ifEmpty { strOrNull(u, "email") },
            aiConsentVersion = strOrNull(u, "ai_consent_version"),
            wechatBindingNotice = binding,
            id = strOrNull(u, "id"),
        )
    }

    /** 取助手身份：默认名与是否已填写。 */
    fun identity(session: FollowupSession? = null): Identity {
        val d = request("GET", "/api/agents/identity", session = session)
        return Identity(name = strOrNull(d, "name"), filled = d.optBoolean("filled"))
    }

    fun conversations(): List<Conversation> {
        val requestSession = captureRequestSession()
        val d = request("GET", "/api/conversations", session = requestSession)
        // The cache is written only while the capture-time session still matches, so a response
        // from before a logout cannot refill the cleared cache.
        synchronized(refreshLock) {
            if (sessionMatchesLocked(requestSession)) {
                Prefs.writeBootCache("conversations", d.toString())
            }
        }
        return parseConversations(d)
    }

    /** 启动缓存里的会话列表；缓存缺失或无法解析时为 null。 */
    fun cachedConversations(): List<Conversation>? =
        Prefs.readBootCache("conversations")?.let { runCatching { parseConversations(JSONObject(it)) }.getOrNull() }

    private fun parseConversations(d: JSONObject): List<Conversation> {
        // Either "conversations" or "items" is accepted. If both are missing, the result is an
        // empty list.
        val arr = d.optJSONArray("conversations") ?: d.optJSONArray("items") ?: JSONArray()
        val out = mutableListOf<Conversation>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            // Rows without an id are skipped, since the id is needed for every later call.
            val id = str(c, "id"); if (id.isEmpty()) continue
            out.add(
                Conversation(
                    id = id,
                    title = str(c, "title").ifEmpty { "未命名会话" },
                    updated = str(c, "last_message_at").ifEmpty { strOrNull(c, "updated_at") },
                    pinned = c.optBoolean("pinned"),
                    sourceType = strOrNull(c, "source_type"),
                )
            )
        }
        return out
    }

    /** 新建会话，标题为空时用默认标题；返回新会话 id。 */
    fun createConversation(title: String, session: FollowupSession? = null): String {
        val d = request(
            "POST",
            "/api/conversations",
            JSONObject().put("title", title.ifEmpty { "新对话" }),
            session = session,
        )
        // The id may come nested under "conversation" or at the top level. An empty nested id
        // falls back to the top-level one.
        val id = d.optJSONObject("conversation")?.let { str(it, "id") }?.ifEmpty { null } ?: str(d, "id")
        if (id.isEmpty()) throw ApiError(0, "BAD_RESPONSE", "建会话失败")
        return id
    }

    private fun parseMessageStopped(row: JSONObject): Boolean {
        val source = str(row, "source_message_id")
        // A turn counts as stopped if any marker is present: the source id, the "(已停止)" content
        // suffix, or one of the metadata flags.
        if (source == "clawdesk:task-stopped" || source.startsWith("clawdesk:task-stopped:")) {
            return true
        }
        if (str(row, "content").trimEnd().endsWith("(已停止)")) return true
        val metadata = row.optJSONObject("metadata") ?: return false
        return metadata.optBoolean("stopped") ||
            metadata.optBoolean("task_stopped") ||
            str(metadata, "stop_reason").isNotEmpty()
    }

    /** 取共享记录所在会话的 id：POST /api/conversations/collections/share。 */
    fun resolveShareConversation(session: FollowupSession? = null): String {
        val d = request(
            "POST",
            "/api/conversations/collections/share",
            session = session,
        )
        return d.optJSONObject("conversation")?.let { str(it, "id") }?.ifEmpty { null }
            ?: throw ApiError(0, "BAD_RESPONSE", "无法打开分享记录")
    }

    /**
     * 取一页消息和翻页游标。
     *   · before=null → 最新一页，并写入启动缓存
     *   · before=某条消息 id → 该消息之前的更早一页
     */
    fun messagesPage(conversationId: String, before: String? = null, limit: Int = 100): MessagePage {
        // The cursor is URL-encoded because it goes into the query string.
        val q = if (before != null) "&before=${URLEncoder.encode(before, "UTF-8")}" else ""
        val requestSession = captureRequestSession()
        val d = request(
            "GET", "/api/conversations/$conversationId/messages?limit=$limit$q",
            session = requestSession,
            headers = capsHeaders,
        )
        val page = parseMessagePage(d, conversationId, limit)
        // Only the newest page is cached; writing older pages would replace it.
        if (before == null) {
            synchronized(refreshLock) {
                if (sessionMatchesLocked(requestSession)) {
                    Prefs.writeBootCache(
                        "messages",
                        JSONObject()
                            .put("conversation_id", page.conversationId)
                            .put("requested_id", conversationId)
                            .put("data", d)
                            .toString(),
                    )
                }
            }
        }
        return page
    }

    fun messages(conversationId: String, limit: Int = 100): List<Message> =
        messagesPage(conversationId, null, limit).items

    /** 上次缓存的「最新一页」消息。 */
    fun cachedMessagePage(conversationId: String): MessagePage? =
        Prefs.readBootCache("messages")?.let {
            runCatching {
                val boot = JSONObject(it)
                // The cache is matched on either id, because the server may report a
                // conversation_id that differs from the one requested.
                if (boot.optString("conversation_id") == conversationId ||
                    boot.optString("requested_id") == conversationId
                ) {
                    // Cached pages are always re-parsed with limit 100, whatever limit wrote them.
                    parseMessagePage(boot.getJSONObject("data"), conversationId, 100)
                } else {
                    null
                }
            }.getOrNull()
        }

    fun cachedMessages(conversationId: String): List<Message>? = cachedMessagePage(conversationId)?.items

    private fun parseMessagePage(
        d: JSONObject,
        requestedId: String,
        limit: Int,
    ): MessagePage {
        val arr = d.optJSONArray("items") ?: d.optJSONArray("messages") ?: JSONArray()
        val msgs = mutableListOf<Message>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val role = str(m, "role"); if (role != "user" && role != "assistant") continue
            // Only assistant rows can be stopped turns. Their content goes through
            // stripStoppedSuffix instead of a plain trim.
            val terminal = role == "assistant" && parseMessageStopped(m)
            val content = if (terminal) stripStoppedSuffix(str(m, "content")) else str(m, "content").trim()
            val attachments = if (role == "user") parseMessageAttachments(m.optJSONArray("attachments")) else emptyList()
            val cards = if (role == "assistant") TurnCards.fromMessage(m) else TurnCards()
            // Rows with no text, attachments or cards are dropped entirely.
            if (content.isEmpty() && attachments.isEmpty() && cards.isEmpty) continue
            msgs.add(
                Message(
                    role = role,
                    content = content,
                    id = str(m, "id"),
                    taskId = strOrNull(m, "task_id"),
                    createdAt = strOrNull(m, "created_at"),
                    attachments = attachments,
                    // assistant 行的 token 用量在 token_input/token_output 字段
                    usage = if (role == "assistant") parseUsage(m, m, "token_input", "token_output") else null,
                    terminal = terminal,
                    replyOptions = if (role == "assistant" && !terminal) {
                        // Stopped turns never offer reply options.
                        parseReplyOptions(m.opt("reply_options"))
                    } else {
                        emptyList()
                    },
                    sourceType = strOrNull(m, "source_type"),
                    cards = cards,
                )
            )
        }
        // Only the newest `limit` parsed rows are kept. Rows dropped by the filters above do not
        // count toward the limit.
        val page = msgs.takeLast(limit)
        // If rows were trimmed, the cursor is the oldest kept id. For example, with limit 100 and
        // 130 usable rows, the cursor is the 31st row's id. Otherwise the server's next_cursor is
        // used.
        val oldestId = if (msgs.size > limit) page.firstOrNull()?.id?.ifEmpty { null }
        else strOrNull(d, "next_cursor")
        return MessagePage(
            items = page,
            oldestId = oldestId,
            conversationId = strOrNull(d, "conversation_id") ?: requestedId,
        )
    }

    /** 解析消息 attachments 列表。 */
    private fun parseMessageAttachments(arr: JSONArray?): List<MsgAttachment> {
        if (arr == null) return emptyList()
        val out = mutableListOf<MsgAttachment>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val name = str(a, "original_name").ifEmpty { "附件" }
            out.add(
                MsgAttachment(
                    originalName = name,
                    fileId = strOrNull(a, "id"),
                    downloadPath = strOrNull(a, "download_path"),
                    isImage = MsgAttachment.isImage(name, strOrNull(a, "mime_type")),
                )
            )
        }
        return out
    }

    private fun JSONObject.intOrNull(k: String): Int? {
        if (!has(k) || isNull(k)) return null
        // Reading through a string and a double accepts 12, "12" and 12.7 (giving 12). Non-numeric
        // values give null.
        return optString(k).toDoubleOrNull()?.toInt()
    }

    private fun parseUsage(
        usage: JSONObject?, out: JSONObject?,
        tokenInKey: String = "input_tokens",
        tokenOutKey: String = "output_tokens",
    ): TurnUsage? {
        // usage 给出本轮输入/输出 token（键名由调用方指定），out 给出累计用量；两者都可能缺。
        val u = TurnUsage(
            inTok = usage?.intOrNull(tokenInKey),
            outTok = usage?.intOrNull(tokenOutKey),
            total = out?.intOrNull("total_tokens"),
            month = out?.intOrNull("month_total_tokens"),
            accIn = out?.intOrNull("total_input_tokens"),
            accOut = out?.intOrNull("total_output_tokens"),
        )
        // Null when no usage field was present, so callers show nothing instead of zeros.
        return if (u.isEmpty) null else u
    }

    /** 更新会话元数据（标题/置顶/状态），只发送非空字段。 */
    fun updateConversation(id: String, title: String? = null, pinned: Boolean? = null, status: String? = null) {
        val b = JSONObject()
        title?.let { b.put("title", it) }
        pinned?.let { b.put("pinned", it) }
        status?.let { b.put("status", it) }
        request("PATCH", "/api/conversations/${encodePathSegment(id)}", b)
    }

    /** 提交反馈工单：POST /api/support/tickets。 */
    fun createSupportTicket(kind: String, content: String) {
        request("POST", "/api/support/tickets", JSONObject().put("kind", kind).put("content", content))
    }

}
