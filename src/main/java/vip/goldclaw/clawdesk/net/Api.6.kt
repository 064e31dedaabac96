package vip.goldclaw.clawdesk.net

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 与 ClawDesk 后端通信的薄封装。
 */
object Api {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        // readTimeout(0)=不限读超时
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        // 连接失败时自动重试
        .retryOnConnectionFailure(true)
        .build()

    /** 第二大脑正文里的来源标记,如 [src:...] */
    private val SRC_MARKER = Regex("\\[src:[^\\]]*]")

    /** 请求发出前捕获的 (baseUrl, 会话代次) */
    class FollowupSession(internal val baseUrl: String, internal val revision: Long)

    /** 发送邮件;可带抄送/密送,forwardUid 非空时转发 forwardFolder 中的原邮件。 */
    @Throws(JSONException::class)
    fun sendMail(to: List<String>, subject: String, content: String, cc: List<String> = emptyList(), bcc: List<String> = emptyList(), forwardUid: Int? = null, forwardFolder: String = "inbox") {
        val body = JSONObject().put("to", JSONArray(to)).put("subject", subject).put("content", content)
        // cc and bcc are left out entirely when empty, rather than sent as [].
        if (cc.isNotEmpty()) body.put("cc", JSONArray(cc))
        if (bcc.isNotEmpty()) body.put("bcc", JSONArray(bcc))
        // forward_folder is only sent together with forward_uid.
        if (forwardUid != null) { body.put("forward_uid", forwardUid); body.put("forward_folder", forwardFolder) }
        request("POST", "/api/mailbox/send", body)
    }

    /** trashMail:把邮件移入后端回收站;restoreMail:从回收站恢复;deleteMailForever:从回收站永久删除。 */
    fun trashMail(uid: Int, folder: String = "inbox") {
        request("POST", "/api/mailbox/messages/${uid}/trash", JSONObject().put("folder", folder))
    }
    fun restoreMail(uid: Int) {
        request("POST", "/api/mailbox/trash/${uid}/restore")
    }
    fun deleteMailForever(uid: Int) {
        request("DELETE", "/api/mailbox/trash/${uid}")
    }

    private fun JSONObject.toMailContact() = MailContact(
        str("id"), str("name"), str("address"))

    /** 发件人快捷通讯录。 */
    fun mailContacts(): List<MailContact> {
        val d = request("GET", "/api/mailbox/contacts")
        val arr = d.optJSONArray("contacts") ?: org.json.JSONArray()
        val out = mutableListOf<MailContact>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it.toMailContact()) }
        return out
    }

    @Throws(JSONException::class)
    fun addMailContact(name: String, address: String): MailContact {
        val d = request("POST", "/api/mailbox/contacts",
            JSONObject().put("name", name).put("address", address))
        // Accepts the contact either wrapped under "contact" or as the top-level object.
        return (d.optJSONObject("contact") ?: d).toMailContact()
    }

    fun deleteMailContact(id: String) {
        request("DELETE", "/api/mailbox/contacts/${encodePathSegment(id)}")
    }

    /** GET /api/reminders → { ok, items:[...], reason };ok=false 时第二项为原因文案,否则为 null。 */
    fun reminders(): Pair<List<Reminder>, String?> {
        val d = request("GET", "/api/reminders")
        val arr = d.optJSONArray("items") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                Reminder(
                    o.str("id").ifEmpty { "r$i" },
                    o.str("name").ifEmpty { "未命名提醒" },
                    o.str("schedule_text"),
                    o.str("content"),
                    o.str("delivery"),
                    o.strOrNull("next_run_at"),
                    o.optBoolean("enabled", true),
                    o.strOrNull("last_status"),
                    o.strOrNull("last_error"),
                    o.optBoolean("one_shot", false),
                    o.strOrNull("schedule_expr")
                )
            }
        }
        // A missing "ok" counts as success. A reason is returned only when ok is explicitly false,
        // and the parsed items are still returned alongside it.
        val reason = if (!d.optBoolean("ok", true)) d.str("reason").ifEmpty { "暂时读不到提醒" } else null
        return list to reason
    }

    /** GET /api/second-brain → { pages:[...], paused_reason, enabled } */
    fun brainOverview(): BrainOverview {
        val d = request("GET", "/api/second-brain")
        val arr = d.optJSONArray("pages") ?: JSONArray()
        val enabled = d.optBoolean("enabled", false)
        val pages = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                BrainPage(
                    o.str("page_id"), o.str("page_type"),
                    o.str("title").ifEmpty { "未命名" },
                    o.str("summary"), o.optInt("source_count"), o.str("updated_at")
                )
            }
        }
        return BrainOverview(enabled, pages, d.strOrNull("paused_reason"))
    }

    /** 取页面正文中的列表项("- " 或 "* " 开头),去掉来源标记。 */
    @Throws(UnsupportedEncodingException::class)
    fun brainBullets(pageId: String): List<String> {
        val d = request("GET", "/api/second-brain/pages/" + URLEncoder.encode(pageId, "UTF-8"))
        return d.str("content").split("\n")
            .map { it.trim() }
            .filter { it.startsWith("- ") || it.startsWith("* ") }
            .map { SRC_MARKER.replace(it.drop(2), "").trim() }
            .filter { it.isNotEmpty() }
    }

    @Throws(JSONException::class)
    fun brainCorrect(pageId: String, action: String, quoted: String?, expected: String?) {
        val body = JSONObject().put("page_id", pageId).put("action", action)
        if (quoted != null) body.put("quoted_text", quoted)
        if (expected != null) body.put("expected_text", expected)
        request("POST", "/api/second-brain/corrections", body)
    }

    /** skill_key 为空时返回 null;display_name 为空时用 skill_key。 */
    private fun parseOptionalSkill(o: JSONObject): OptionalSkill? {
        val key = o.str("skill_key")
        if (key.isEmpty()) return null
        return OptionalSkill(key, o.str("display_name").ifEmpty { key }, o.str("description"), o.optBoolean("enabled"))
    }

    /** GET /api/skills → { bundled:[{skill_key, display_name, description}], optional:[{..., enabled}] } */
    fun skills(): Skills {
        val d = request("GET", "/api/skills")
        val bundledArr = d.optJSONArray("bundled") ?: JSONArray()
        val bundled = (0 until bundledArr.length()).mapNotNull { i ->
            bundledArr.optJSONObject(i)?.let { o ->
                val key = o.str("skill_key")
                // Bundled entries without a skill_key are skipped, not kept with an empty key.
                if (key.isEmpty()) null
                else Skill(key, o.str("display_name").ifEmpty { key }, o.str("description"))
            }
        }
        val optionalArr = d.optJSONArray("optional") ?: JSONArray()
        val optional = (0 until optionalArr.length()).mapNotNull { i ->
            optionalArr.optJSONObject(i)?.let { parseOptionalSkill(it) }
        }
        return Skills(bundled, optional)
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class, ApiError::class)
    fun setOptionalSkill(skillKey: String, enabled: Boolean): OptionalSkill {
        val d = request("PATCH", "/api/skills/optional/" + URLEncoder.encode(skillKey, "UTF-8"),
            JSONObject().put("enabled", enabled))
        // parseOptionalSkill gives null when the response has no skill_key. The call succeeded at
        // the HTTP level, hence 200.
        return parseOptionalSkill(d) ?: throw ApiError(200, "BAD_RESPONSE", "响应无法解析")
    }

    /** 下载办公文档转码预览 PDF → 缓存文件。 */
    @Throws(IOException::class, InterruptedException::class, ApiError::class)
    fun downloadOfficePreview(path: String, target: File) {
        // 后端:成功返回 PDF 流;失败返回 {error:{code,message}}
        val session = captureRequestSession()
        var resp = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        // Exactly one retry. It uses the session captured above, so both attempts target the same
        // baseUrl and revision. A second 401 is not retried and goes to the error branch below.
        if (resp.code() == 401) {
            // The first response must be closed before the retry, or its connection is never
            // released back to OkHttp.
            resp.close()
            if (!refreshSession(session))
                throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            resp = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use { r ->
            if (!r.isSuccessful) {
                val txt = r.body()?.string().orEmpty()
                // The error body may be empty or not JSON. runCatching turns that into null, and
                // the generic PREVIEW_FAILED code and message are used instead.
                val err = runCatching { JSONObject(txt).optJSONObject("error") }.getOrNull()
                throw ApiError(
                    r.code(),
                    err?.str("code").orEmpty().ifEmpty { "PREVIEW_FAILED" },
                    err?.str("message").orEmpty()
                        .ifEmpty { "预览生成失败(${r.code()})" })
            }
            // Code 0 means the HTTP status was fine but there was no body to read.
            val body = r.body() ?: throw ApiError(0, "PREVIEW_FAILED", "预览生成失败(空响应)")
            val maxBytes = 100L * 1024 * 1024   // PDF 上限 100MB
            // contentLength() is -1 when the server sends no length, so this only rejects sizes
            // declared up front. The read loop enforces the same 100MB cap on the actual stream.
            if (body.contentLength() > maxBytes)
                throw ApiError(413, "PREVIEW_TOO_LARGE", "预览超过100MB，请打开原文件")
            var written = 0L
            FileOutputStream(target).use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        written += n
                        // The check runs before the write, so the chunk that crosses the cap is
                        // never written to target.
                        if (written > maxBytes)
                            throw ApiError(413, "PREVIEW_TOO_LARGE", "预览超过100MB，请打开原文件")
                        out.write(buf, 0, n)
                    }
                }
            }
        }
    }
}
