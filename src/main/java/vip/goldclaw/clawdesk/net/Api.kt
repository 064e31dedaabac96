/*
 * Wraps the app's backend HTTP API in blocking calls that must run off the main thread, built on
 * one shared OkHttpClient from which per-call variants with other timeouts are derived.
 * Authenticated calls first capture a FollowupSession (base URL plus session revision) under
 * refreshLock, then re-check it under the same lock each time a request is built, so a call
 * started before a login, logout or base-URL switch fails with 409 SESSION_CHANGED instead of
 * sending under the new credentials. On a 401, most calls run refreshSession once with that same
 * snapshot and replay the request once. JSON endpoints answer with a success/data/error envelope
 * that request unpacks into a data object or an ApiError. The speech and task endpoints are read
 * line by line as server-sent events and delivered through callbacks. The nested data classes are
 * the parsed results handed to callers.
 */
package vip.goldclaw.clawdesk.net

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import vip.goldclaw.clawdesk.AiConsent
import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.ReplyOptions
import vip.goldclaw.clawdesk.TurnUsage
import vip.goldclaw.clawdesk.cards.CardJson
import vip.goldclaw.clawdesk.cards.TurnCards
import vip.goldclaw.clawdesk.music.MusicPlaybackService

/**
 * 与 ClawDesk 后端通信的薄封装。
 */
object Api {

    // 刷新 token 的串行化使用 Prefs.sessionLock；此处保留别名提高代码可读性
    private val refreshLock = Prefs.sessionLock
    /**
     * Guarded by refreshLock: true while one thread's refresh call is in flight. Other threads
     * entering refreshSession wait on the lock until it clears. Only refreshSession sets it, and
     * its finally block resets it and wakes the waiters.
     */
    private var refreshing = false

    // 请求发出时捕获的服务地址与会话版本，用于判断会话是否已切换。
    class FollowupSession internal constructor(
        internal val baseUrl: String,
        internal val revision: Long,
    )

    /**
     * Captures the token and the playback generation before the download and compares both
     * afterward. If either differs, the file that was just written is deleted and 409
     * MUSIC_SESSION_CHANGED is thrown, so audio fetched under one login or generation is not kept
     * under another.
     */
    fun downloadMusic(id: String, file: File) {
        val token = Prefs.token
        val generation = MusicPlaybackService.generation
        downloadPath("/api/music/tasks/$id/audio", file)
        if (Prefs.token != token || generation != MusicPlaybackService.generation) {
            file.delete()
            throw ApiError(409, "MUSIC_SESSION_CHANGED", "登录状态已更新")
        }
    }

    /**
     * Reads the picked audio into memory, posts it as a multipart "file" part under one session
     * snapshot with a 60 s call timeout, and returns the "data" object of a successful envelope. A
     * 401 gets one refresh and one replay.
     */
    fun uploadMusicReference(
        context: Context,
        uri: android.net.Uri,
        session: FollowupSession? = null,
    ): JSONObject {
        val s = session ?: captureRequestSession()
        // openInputStream can return null, for example for a URI the resolver cannot open, and
        // that case lands in the MUSIC_REFERENCE error below.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before the chunk is written, so the buffer never grows past
                // 20 MiB. For example, with 20 MiB minus 10 bytes buffered, a further 32 KiB read
                // throws instead of being appended.
                if (out.size() + read > 20 * 1024 * 1024) throw ApiError(400, "MUSIC_REFERENCE_LIMIT", "参考音频需小于20MB")
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        } ?: throw ApiError(400, "MUSIC_REFERENCE", "音频无法读取")
        // The loop accepts a stream that ends at once, so an empty file is rejected here with the
        // same limit error.
        if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) throw ApiError(400, "MUSIC_REFERENCE_LIMIT", "参考音频需小于20MB")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "reference.audio", bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // Each send builds the request anew under the lock, so the replay carries the refreshed
        // token, and a session switch in between throws 409 instead of sending.
        fun send(): Response =
            client.newBuilder().callTimeout(60, TimeUnit.SECONDS).build()
                .newCall(buildSessionBodyRequest(s, "POST", "/api/music/references", body)).execute()
        var response = send()
        if (response.code == 401) {
            response.close()
            // A failed refresh is reported as 401 UNAUTHORIZED rather than by parsing the first
            // response's body.
            if (!refreshSession(s)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            response = send()
        }
        return response.use { resp ->
            val j = JSONObject(resp.body?.string().orEmpty())
            if (!j.optBoolean("success")) throw ApiError(resp.code, j.optJSONObject("error")?.optString("code") ?: "MUSIC_UPLOAD", j.optJSONObject("error")?.optString("message") ?: "音频上传失败")
            j.getJSONObject("data")
        }
    }

    /**
     * This is a local check for a non-empty stored access token. It makes no server call and does
     * not take the lock.
     */
    fun isLoggedIn(): Boolean = !Prefs.token.isNullOrEmpty()

    /**
     * The media type for every JSON request body built in this object.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * The base client. Per-call variants come from newBuilder, which in OkHttp shares this
     * client's connection pool and dispatcher while overriding only the timeouts given.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * HTML_TAG and HTML_BLOCK are used only by htmlToPlain. HTML_BLOCK matches closing block tags
     * and <br> variants so they can become line breaks before the other tags are removed.
     */
    private val HTML_TAG = Regex("<[^>]*>")
    private val HTML_BLOCK = Regex("(?i)</(p|div|tr|h[1-6]|li)>|<br\\s*/?>")
    /**
     * Matches inline markers of the form "[src:...]" up to the first closing bracket. brainBullets
     * strips them from list items.
     */
    private val SRC_MARKER = Regex("\\[src:[^\\]]*]")
    /**
     * These capability tokens are joined into a comma-separated header value.
     */
    const val STEER_CAPS = "steer"
    const val CARD_CAPS = "action-cards,summary-cards,live-pages"
    const val QUEUE_CARD_CAPS = "queue-cards"
    /**
     * This expands to "steer,thinking,reply-options,action-cards,summary-cards,live-pages".
     * QUEUE_CARD_CAPS and REPLY_OPTIONS_CAPS are separate constants and are not part of it.
     */
    const val CLIENT_CAPS = "$STEER_CAPS,thinking,reply-options,$CARD_CAPS"
    const val REPLY_OPTIONS_CAPS = "reply-options"
    /**
     * TASK_STOPPED is the error code that task() and streamTask report for a stopped run.
     * parseMessageStopped and stripStoppedSuffix compare against the same literal values as the
     * two constants below.
     */
    const val TASK_STOPPED = "TASK_STOPPED"
    const val TASK_STOPPED_CONTENT_SUFFIX = "(已停止)"
    const val TASK_STOPPED_SOURCE_MESSAGE_ID = "clawdesk:task-stopped"

    /**
     * Sent only on the message-page, followup, task and streamTask requests, which ask the server
     * for capability-dependent fields.
     */
    private val capsHeaders = mapOf("X-Clawdesk-Caps" to CLIENT_CAPS)
    private fun url(path: String): String = Prefs.baseUrl.trimEnd('/') + path

    // ============== HTTP 基础 ==============

    private fun buildRequest(
        method: String,
        path: String,
        body: JSONObject?,
        stream: Boolean = false,
        base: String = Prefs.baseUrl,
        accessToken: String? = Prefs.token,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Request {
        // The base URL is joined the same way as in url(), but with the caller's base so that
        // session requests can pin the snapshot's address.
        val builder = Request.Builder()
            .url(base.trimEnd('/') + path)
            .clawdeskClientHeaders()
        // Extra headers go first. The consent and authorization headers are then set with
        // header(), which replaces values, so a caller cannot override them through extraHeaders.
        for ((name, value) in extraHeaders) builder.header(name, value)
        builder.header("x-clawdesk-ai-consent-version", AiConsent.version)
        // A null token means the request goes out without an authorization header.
        if (accessToken != null) {
            builder.header("authorization", "Bearer $accessToken")
        }
        if (stream) builder.header("accept", "text/event-stream")

        // GET never carries a body, and DELETE carries one only if given. Other methods get a JSON
        // body even when none is passed ("{}"), because OkHttp rejects POST, PUT and PATCH without
        // a body.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> if (body == null) builder.delete() else builder.delete(body.toString().toRequestBody(JSON))
            else -> builder.method(method, (body ?: JSONObject()).toString().toRequestBody(JSON))
        }
        return builder.build()
    }

    /**
     * Returns a snapshot even when logged out. Reading under the lock keeps the base URL and
     * revision a consistent pair against logins and logouts, which change them under the same
     * lock.
     */
    fun captureRequestSession(): FollowupSession = synchronized(refreshLock) {
        FollowupSession(Prefs.baseUrl, Prefs.sessionRevision)
    }

    /**
     * Like captureRequestSession, but returns null when there is no access token, so a caller can
     * tell that nothing can be followed up.
     */
    fun captureFollowupSession(): FollowupSession? = synchronized(refreshLock) {
        if (Prefs.token.isNullOrEmpty()) null
        else FollowupSession(Prefs.baseUrl, Prefs.sessionRevision)
    }

    /**
     * The caller must hold refreshLock. Both the revision and the base URL must still equal the
     * snapshot's, so a base-URL change with an unchanged revision also counts as a switch.
     */
    private fun sessionMatchesLocked(expected: FollowupSession): Boolean =
        expected.revision == Prefs.sessionRevision && expected.baseUrl == Prefs.baseUrl

    // 认证请求把服务地址与访问凭证放在同一同步块读取；避免地址切换和请求发出之间混用旧凭证。
    private fun buildSessionRequest(
        expected: FollowupSession,
        method: String,
        path: String,
        body: JSONObject?,
        stream: Boolean = false,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Request = synchronized(refreshLock) {
        // Any login, logout or base change since the capture rejects the request before it is
        // sent.
        if (!sessionMatchesLocked(expected)) throw ApiError(409, "SESSION_CHANGED", "登录状态已更新")
        // The base comes from the snapshot and not the current prefs. The token is read in the
        // same locked block, so the address and the credential always belong together.
        buildRequest(method, path, body, stream,
            base = expected.baseUrl, accessToken = Prefs.token, extraHeaders = extraHeaders)
    }

    /**
     * True only while the snapshot still matches and a token exists. The answer can go stale as
     * soon as the lock is released.
     */
    fun isSessionCurrent(expected: FollowupSession): Boolean = synchronized(refreshLock) {
        sessionMatchesLocked(expected) && !Prefs.token.isNullOrEmpty()
    }

    /**
     * Unlike buildSessionRequest, this also rejects a session without a token, with the same 409.
     */
    fun sessionWebSocketRequest(expected: FollowupSession, path: String): Request =
        synchronized(refreshLock) {
            if (!sessionMatchesLocked(expected) || Prefs.token.isNullOrEmpty()) {
                throw ApiError(409, "SESSION_CHANGED", "登录状态已更新")
            }
            Request.Builder()
                .url(expected.baseUrl.trimEnd('/').replaceFirst("http", "ws") + path)
                .clawdeskClientHeaders()
                .header("authorization", "Bearer ${Prefs.token}")
                .build()
        }

    /**
     * This variant takes a prebuilt body such as multipart and applies the same snapshot check. It
     * adds the authorization header only when a token is stored.
     */
    private fun buildSessionBodyRequest(
        expected: FollowupSession,
        method: String,
        path: String,
        body: okhttp3.RequestBody,
    ): Request = synchronized(refreshLock) {
        if (!sessionMatchesLocked(expected)) throw ApiError(409, "SESSION_CHANGED", "登录状态已更新")
        Request.Builder()
            .url(expected.baseUrl.trimEnd('/') + path)
            .clawdeskClientHeaders()
            .method(method, body)
            .apply { Prefs.token?.let { header("authorization", "Bearer $it") } }
            .build()
    }

    /**
     * Captures the token and the playback generation, requests a ticket with a 20 s timeout, then
     * requires that the token is unchanged and non-empty and the generation is the same. The
     * returned ticket carries both values, so its holder can later tell which login and generation
     * it belongs to.
     */
    fun musicPlaybackTicket(id: String): MusicTicket {
        val token = Prefs.token; val generation = MusicPlaybackService.generation
        val data = request("POST", "/api/music/tasks/$id/playback-ticket", timeoutSeconds = 20)
        if (Prefs.token != token || token.isNullOrEmpty() || generation != MusicPlaybackService.generation)
            throw ApiError(409, "MUSIC_SESSION_CHANGED", "登录状态已更新")
        return MusicTicket(data.getString("path"), token, generation)
    }

    /** 刷新一次 access token；返回是否拿到可用 token。已有刷新进行时等待其结束。 */
    private fun refreshSession(expected: FollowupSession): Boolean {
        // Inside the lock the method returns false for a stale snapshot and false when no refresh
        // token is stored. If another thread is already refreshing, it waits and returns without
        // making its own call. Otherwise it marks a refresh in progress and takes the refresh
        // token out for the network step.
        val rt = synchronized(refreshLock) {
            if (!sessionMatchesLocked(expected)) return false
            if (refreshing) {
                // wait releases the lock, so the refreshing thread can finish. The 200 ms slices
                // re-check the loop condition, which ends once the flag clears or the session
                // changes. The waiter then reports success only if its session is still current
                // and holds a token.
                while (refreshing && sessionMatchesLocked(expected)) {
                    (refreshLock as Object).wait(200)
                }
                return sessionMatchesLocked(expected) && !Prefs.token.isNullOrEmpty()
            }
            val value = Prefs.refreshToken ?: return false
            refreshing = true
            value
        }
        // The network call runs outside the lock, so other threads can still build requests or
        // check sessions meanwhile. The early returns above occur before try and leave refreshing
        // untouched, so they need no finally.
        return try {
            val req = Request.Builder()
                .url(expected.baseUrl.trimEnd('/') + "/api/auth/refresh")
                .post(JSONObject().put("refresh_token", rt).toString().toRequestBody(JSON))
                .build()
            // A 15 s total call timeout bounds how long waiters can be held by one refresh.
            val http = client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
            http.newCall(req).execute().use { r ->
                val body = r.body?.string()
                // An empty or non-JSON body gives obj == null, which is handled below as a failed
                // refresh.
                val obj = runCatching { JSONObject(body ?: "") }.getOrNull()
                val data = obj?.optJSONObject("data")
                synchronized(refreshLock) {
                    // The result is discarded if a login or logout happened during the call, or if
                    // the stored refresh token was replaced, so a late reply cannot overwrite
                    // newer credentials.
                    if (!sessionMatchesLocked(expected) || Prefs.refreshToken != rt) return@use false
                    // For example, a 401 from the refresh endpoint clears the refresh token, while
                    // a 503 or a body with success false and status 200 leaves it, so a later
                    // attempt can retry.
                    if (obj == null || !obj.optBoolean("success") || data == null) {
                        // refresh 明确被拒（400/401）才清掉 refresh token；其它失败保留
                        if (r.code == 400 || r.code == 401) Prefs.refreshToken = null
                        return@use false
                    }
                    // The new access token replaces the old one. A rotated refresh token is
                    // stored, and an empty one leaves the current refresh token in place.
                    Prefs.token = data.strOrNull("access_token")
                    val nrt = data.str("refresh_token")
                    Prefs.refreshToken = nrt.ifEmpty { Prefs.refreshToken }
                    true
                }
            }
        } catch (e: Exception) {
            false
        } finally {
            // This runs on every exit from try, so waiting threads are always released even when
            // the call throws.
            synchronized(refreshLock) {
                refreshing = false
                (refreshLock as Object).notifyAll()
            }
        }
    }

    /** 同步请求，须在工作线程调用。未传 [session] 时取当前会话快照。 */
    fun request(
        method: String, path: String, body: JSONObject? = null, timeoutSeconds: Long? = null,
        session: FollowupSession? = null,
        extraHeaders: Map<String, String> = emptyMap()
    ): JSONObject {
        // With a timeout given, both the whole call and each read are bounded by it. Otherwise the
        // shared client's 30 s read timeout applies and there is no call timeout.
        val http = if (timeoutSeconds != null)
            client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        else client
        // A single snapshot covers the first attempt, the refresh and the replay, so all three
        // belong to the same login.
        val requestSession = session ?: captureRequestSession()
        // Each call builds under the lock, reads the whole body as text, and closes the response
        // before returning status and text.
        fun call(): Pair<Int, String> {
            val r = http.newCall(buildSessionRequest(requestSession, method, path, body, extraHeaders = extraHeaders)).execute()
            val text = r.body?.string() ?: ""; val code = r.code; r.close()
            return code to text
        }
        // The pair is destructured into vars so that the replay below can overwrite both.
        var (code, text) = call()
        // 401：静默刷新并重放一次
        if (code == 401 && refreshSession(requestSession)) {
            val retried = call(); code = retried.first; text = retried.second
        }
        // A body that is not JSON, such as an HTML 502 page, becomes BAD_RESPONSE with the HTTP
        // status in both the error and its message.
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw ApiError(code, "BAD_RESPONSE", "响应无法解析($code)")
        // A successful envelope without a "data" object yields an empty object, so callers reading
        // optional fields still work.
        if (json.optBoolean("success")) return json.optJSONObject("data") ?: JSONObject()
        // A missing error code or message falls back to REQUEST_FAILED or a generic message with
        // the status. "details" is passed through as given.
        val err = json.optJSONObject("error")
        throw ApiError(
            code,
            err?.str("code").orEmpty().ifEmpty { "REQUEST_FAILED" },
            err?.str("message").orEmpty().ifEmpty { "请求失败($code)" },
            details = err?.optJSONObject("details")
        )
    }

    /** 任意路径的请求：与 [request] 同样持锁重验会话、在 401 时静默刷新并重放一次，但接受调用方
     *  自带的 method 与 body，返回 HTTP 状态码与原文。
     *
     *  [explicitToken] 非空时 Bearer 绑定该 token，不读 `Prefs.token`，base 取 [explicitBase]
     *  （为空则取 `Prefs.baseUrl`），401 时也不刷新。 */
    fun rawRequest(
        method: String,
        path: String,
        body: () -> RequestBody?,
        timeoutSeconds: Long,
        explicitToken: String? = null,
        explicitBase: String? = null
    ): RawResponse {
        // Unlike request, the write timeout is also set, because callers may stream large bodies.
        val http = client.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        // 显式 token：不用会话快照，也不在 401 时改登录态。
        if (explicitToken != null) {
            // An explicit token skips the snapshot check and the refresh, so a 401 here is
            // returned to the caller unchanged.
            val base = explicitBase ?: Prefs.baseUrl
            // The body lambda is called once for each built request, so a replay gets a body made
            // anew rather than the first request's instance.
            return rawRequestSend(http, rawRequestBuild(path, method, body, base, explicitToken))
        }
        // HTTP errors are returned as a status and text rather than thrown, and a failed refresh
        // returns the first 401 response. Network failures and a 409 session mismatch still throw.
        val session = captureRequestSession()
        val first = rawRequestSend(http, rawRequestCurrent(session, path, method, body))
        if (first.status != 401) return first
        if (!refreshSession(session)) return first
        return rawRequestSend(http, rawRequestCurrent(session, path, method, body))
    }

    /** 构造带客户端头的请求；token 非空时附 Bearer。 */
    private fun rawRequestBuild(
        path: String,
        method: String,
        body: () -> RequestBody?,
        base: String,
        token: String?
    ): Request {
        // The consent version header is added here too, so requests with an explicit token still
        // carry it.
        val builder = Request.Builder().url(base.trimEnd('/') + path).clawdeskClientHeaders()
            .header("x-clawdesk-ai-consent-version", AiConsent.version)
        // Both null and empty tokens leave the authorization header off.
        if (!token.isNullOrEmpty()) builder.header("authorization", "Bearer $token")
        // OkHttp checks here that the method allows or requires a body, and throws if the body
        // does not fit.
        return builder.method(method, body()).build()
    }

    /**
     * The whole body is read into a string before the response is closed by use.
     */
    private fun rawRequestSend(http: OkHttpClient, request: Request): RawResponse =
        http.newCall(request).execute().use { RawResponse(it.code, it.body?.string() ?: "") }

    /** 持锁重验会话并以当前 token 构造请求。 */
    private fun rawRequestCurrent(
        session: FollowupSession,
        path: String,
        method: String,
        body: () -> RequestBody?
    ): Request = synchronized(refreshLock) {
        // The session is checked again on each build, so a switch between the first attempt and
        // the replay throws 409 instead of sending under the new login.
        if (!sessionMatchesLocked(session)) throw ApiError(409, "SESSION_CHANGED", "登录状态已更新")
        rawRequestBuild(path, method, body, session.baseUrl, Prefs.token)
    }

    /**
     * The raw HTTP status and body text, returned without envelope parsing.
     */
    class RawResponse(val status: Int, val text: String)

    // ─────────────────── 设备管理（/api/settings/devices） ───────────────────

    class IssuedDevice(val device: MyDevice, val token: String)

    /**
     * Maps one device row. Absent revocation or last-use times stay null for callers to test.
     */
    private fun device(o: JSONObject) = MyDevice(
        o.str("id"), o.str("name"), o.str("created_at"),
        o.strOrNull("revoked_at"), o.strOrNull("last_used_at")
    )

    /**
     * Uses a 12 s timeout. A response without a "devices" array makes getJSONArray throw
     * JSONException.
     */
    fun myDevices(): List<MyDevice> =
        request("GET", "/api/settings/devices", timeoutSeconds = 12)
            .getJSONArray("devices").let { a -> List(a.length()) { device(a.getJSONObject(it)) } }

    /**
     * "replaces_device_id" is sent only when replacing is non-null. The response must contain both
     * "device" and "token", or JSONException is thrown.
     */
    fun issueDevice(name: String, replacing: String?): IssuedDevice {
        val body = JSONObject().put("name", name)
        if (replacing != null) body.put("replaces_device_id", replacing)
        val d = request("POST", "/api/settings/devices", body, timeoutSeconds = 15)
        return IssuedDevice(device(d.getJSONObject("device")), d.getString("token"))
    }

    /**
     * The id is encoded as one path segment, and an empty JSON object is posted as the body.
     */
    fun revokeDevice(id: String) {
        request("POST", "/api/settings/devices/${encodePathSegment(id)}/revoke",
            JSONObject(), timeoutSeconds = 12)
    }

    // ─────────────────── 短信验证码登录（/sms/send-code、/sms/login） ───────────────────

    fun sendSmsCode(phone: String, scene: String) {
        // Uses the default timeouts and a snapshot of the current session, like other request
        // calls.
        request("POST", "/api/auth/sms/send-code",
            JSONObject().put("phone", phone).put("scene", scene))
    }

    /** 登录/注册成功后写入会话凭据。 */
    private fun applyLogin(data: JSONObject, session: FollowupSession): Unit = synchronized(refreshLock) {
        // The session may have changed after the login request was sent, for example through a
        // logout. In that case the credentials are not stored and 409 is thrown.
        if (!sessionMatchesLocked(session)) {
            throw ApiError(409, "SESSION_CHANGED", "登录状态已更新")
        }
        // Bumping the revision makes every snapshot taken before this login stale, so their
        // in-flight or pending requests fail at build time instead of using the new token.
        Prefs.sessionRevision += 1
        // The boot caches of the previous account are dropped, and the task-notification session
        // gets a new random id.
        Prefs.clearBootCache()
        Prefs.taskNotificationSession = UUID.randomUUID().toString()
        Prefs.token = data.strOrNull("access_token")
        // The refresh token is replaced only when the response carries a non-empty one.
        data.str("refresh_token").takeIf(String::isNotEmpty)?.let { Prefs.refreshToken = it }
        // The account label is the phone number, or the email if the phone is empty. Without a
        // "user" object the stored account is left as is.
        data.optJSONObject("user")?.let { user ->
            Prefs.account = user.str("phone").ifEmpty { user.strOrNull("email") }
        }
    }

    /**
     * One snapshot is used both for the login request and for applyLogin, so credentials from a
     * reply that arrives after a session change are dropped.
     */
    fun smsLogin(phone: String, code: String, session: FollowupSession? = null) {
        val loginSession = session ?: captureRequestSession()
        applyLogin(
            request(
                "POST", "/api/auth/sms/login",
                JSONObject().put("phone", phone).put("code", code),
                session = loginSession
            ),
            loginSession
        )
    }

    /**
     * Works like smsLogin with the register endpoint. An empty referral code is left out of the
     * body.
     */
    fun smsRegister(
        phone: String,
        code: String,
        referralCode: String,
        session: FollowupSession? = null,
    ) {
        val requestSession = session ?: captureRequestSession()
        val body = JSONObject().put("phone", phone).put("code", code)
        if (referralCode.isNotEmpty()) body.put("referral_code", referralCode)
        val data = request(
            "POST", "/api/auth/sms/register", body,
            session = requestSession,
        )
        applyLogin(data, requestSession)
    }

    /**
     * Logout runs in three steps. First, under the lock it returns at once if the passed session
     * is stale. It then bumps the revision so that every other snapshot is invalidated, and takes
     * its own snapshot at the new revision.
     */
    fun logout(session: FollowupSession? = null) {
        val logoutSession: FollowupSession
        val refreshToken: String?
        synchronized(refreshLock) {
            if (session != null && !sessionMatchesLocked(session)) return
            Prefs.sessionRevision += 1
            logoutSession = FollowupSession(Prefs.baseUrl, Prefs.sessionRevision)
            refreshToken = Prefs.refreshToken
        }
        // The server call is best-effort. Any failure, including network errors, is swallowed so
        // that the local state is still cleared.
        runCatching {
            // The token has not been cleared yet, so this request still authenticates. A 401 here
            // may refresh within the logout snapshot.
            request(
                "POST",
                "/api/auth/logout",
                JSONObject().apply {
                    if (refreshToken != null) put("refresh_token", refreshToken)
                },
                session = logoutSession,
            )
        }
        // Local clearing happens only if no other switch, such as a new login, happened during the
        // server call. Otherwise that newer session is left untouched.
        synchronized(refreshLock) {
            if (!sessionMatchesLocked(logoutSession)) return
            Prefs.token = null
            Prefs.taskNotificationSession = null
            Prefs.refreshToken = null
            Prefs.lastConversationId = null
            // The pending base-URL change is applied inside the same locked block, before the
            // caches and avatar data are cleared.
            Prefs.applyPendingBaseUrlAfterLogout()
            Prefs.clearBootCache()
            runCatching { Prefs.avatarFile.delete() }
            Prefs.avatarEtag = null
        }
    }

    /**
     * Returns null when the response has no "user" object. The binding notice is built only when
     * both of its time fields are present.
     */
    fun me(): Me? {
        val u = request("GET", "/api/me").optJSONObject("user") ?: return null
        val binding = u.optJSONObject("wechat_binding_notice")?.let {
            val boundAt = strOrNull(it, "bound_at")
            val noticeUntil = strOrNull(it, "notice_until")
            if (boundAt != null && noticeUntil != null) {
                WeChatBindingNotice(boundAt = boundAt, noticeUntil = noticeUntil)
            } else null
        }
        return Me(
            account = str(u, "phone").ifEmpty { strOrNull(u, "email") },
            aiConsentVersion = strOrNull(u, "ai_consent_version"),
            wechatBindingNotice = binding,
            userId = strOrNull(u, "id"),
        )
    }

    /** 取助手身份：默认名与是否已填写。 */
    fun identity(session: FollowupSession? = null): Identity {
        val d = request("GET", "/api/agents/identity", session = session)
        return Identity(name = strOrNull(d, "name"), filled = d.optBoolean("filled"))
    }

    /**
     * The boot cache is written only if the snapshot still matches, so a list fetched for one
     * login cannot be cached after a switch to another.
     */
    fun conversations(): List<Conversation> {
        val requestSession = captureRequestSession()
        val d = request("GET", "/api/conversations", session = requestSession)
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

    /**
     * Accepts the array under "conversations" or "items". Non-object rows and rows without an id
     * are skipped. The title falls back to a default, and the last time falls back to
     * "updated_at".
     */
    private fun parseConversations(d: JSONObject): List<Conversation> {
        val arr = d.optJSONArray("conversations") ?: d.optJSONArray("items") ?: JSONArray()
        val out = mutableListOf<Conversation>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val id = str(c, "id"); if (id.isEmpty()) continue
            out.add(
                Conversation(
                    id = id,
                    title = str(c, "title").ifEmpty { "未命名会话" },
                    lastAt = str(c, "last_message_at").ifEmpty { strOrNull(c, "updated_at") },
                    pinned = c.optBoolean("pinned"),
                    sourceType = strOrNull(c, "source_type"),
                )
            )
        }
        return out
    }

    /** 新建会话，标题为空时用默认标题；返回新会话 id。 */
    fun createConversation(title: String, session: FollowupSession? = null): String {
        // An empty title is sent as the default title, not as an empty string.
        val d = request(
            "POST",
            "/api/conversations",
            JSONObject().put("title", title.ifEmpty { "新对话" }),
            session = session,
        )
        // The id is taken from "conversation.id", or from a top-level "id" when that is missing or
        // empty. Neither gives status 0 BAD_RESPONSE.
        val id = d.optJSONObject("conversation")?.let { str(it, "id") }?.ifEmpty { null } ?: str(d, "id")
        if (id.isEmpty()) throw ApiError(0, "BAD_RESPONSE", "建会话失败")
        return id
    }

    /**
     * A row counts as stopped if its source_message_id is the stop marker or starts with it plus
     * ":", if its content ends with the stop suffix after trailing whitespace, or if its metadata
     * sets "stopped" or "task_stopped" or has a non-empty "stop_reason".
     */
    private fun parseMessageStopped(row: JSONObject): Boolean {
        val source = str(row, "source_message_id")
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
        // The body is null, so buildRequest posts "{}".
        val d = request(
            "POST",
            "/api/conversations/collections/share",
            session = session,
        )
        // A missing or empty conversation id becomes BAD_RESPONSE with status 0.
        return d.optJSONObject("conversation")?.let { str(it, "id") }?.ifEmpty { null }
            ?: throw ApiError(0, "BAD_RESPONSE", "无法打开分享记录")
    }

    /**
     * 取一页消息和翻页游标。
     *   · before=null → 最新一页，并写入启动缓存
     *   · before=某条消息 id → 该消息之前的更早一页
     */
    fun messagesPage(conversationId: String, before: String? = null, limit: Int = 100): MessagePage {
        // Only the cursor is URL-encoded. For example, before = "a b" adds "&before=a+b".
        val q = if (before != null) "&before=${URLEncoder.encode(before, "UTF-8")}" else ""
        // The snapshot is kept so that the cache write below can check the session has not
        // changed.
        val requestSession = captureRequestSession()
        val d = request(
            "GET", "/api/conversations/$conversationId/messages?limit=$limit$q",
            session = requestSession,
            extraHeaders = capsHeaders,
        )
        val page = parseMessagePage(d, conversationId, limit)
        // Only the newest page is cached. The wrapper records both the id the server returned and
        // the one requested, so cachedMessagePage matches under either.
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

    /**
     * Returns only the newest page's messages, and like messagesPage it refreshes the boot cache.
     */
    fun messages(conversationId: String, limit: Int = 100): List<Message> =
        messagesPage(conversationId, null, limit).items

    /** 上次缓存的「最新一页」消息。 */
    fun cachedMessagePage(conversationId: String): MessagePage? =
        Prefs.readBootCache("messages")?.let {
            // A malformed cache entry, or one missing "data", gives null through runCatching
            // rather than an exception.
            runCatching {
                val boot = JSONObject(it)
                if (boot.optString("conversation_id") == conversationId ||
                    boot.optString("requested_id") == conversationId
                ) {
                    // The cached page is parsed with limit 100 whatever limit was used when it was
                    // stored.
                    parseMessagePage(boot.getJSONObject("data"), conversationId, 100)
                } else {
                    null
                }
            }.getOrNull()
        }

    /**
     * Null when there is no cached page for this conversation.
     */
    fun cachedMessages(conversationId: String): List<Message>? = cachedMessagePage(conversationId)?.items

    private fun parseMessagePage(
        d: JSONObject,
        requestedId: String,
        limit: Int,
    ): MessagePage {
        // Accepts "items" or "messages". Roles other than user and assistant are skipped.
        val arr = d.optJSONArray("items") ?: d.optJSONArray("messages") ?: JSONArray()
        val msgs = mutableListOf<Message>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val role = str(m, "role"); if (role != "user" && role != "assistant") continue
            // Only assistant rows can be stopped. Their content goes through stripStoppedSuffix,
            // while other rows are simply trimmed.
            val terminal = role == "assistant" && parseMessageStopped(m)
            val content = if (terminal) stripStoppedSuffix(str(m, "content")) else str(m, "content").trim()
            // Attachments are read only for user rows and cards only for assistant rows.
            val attachments = if (role == "user") parseMessageAttachments(m.optJSONArray("attachments")) else emptyList()
            val cards = if (role == "assistant") TurnCards.fromMessage(m) else TurnCards()
            // A row with no text, no attachments and no cards would show nothing, so it is
            // dropped.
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
                    stopped = terminal,
                    replyOptions = if (role == "assistant" && !terminal) {
                        // Stopped replies never offer reply options.
                        parseReplyOptions(m.opt("reply_options"))
                    } else {
                        emptyList()
                    },
                    sourceType = strOrNull(m, "source_type"),
                    cards = cards,
                )
            )
        }
        // Only the last limit messages are kept. For example, 120 parsed rows with limit 100 keep
        // rows 21 to 120, and the cursor becomes the id of row 21, so the next page starts before
        // it. With at most limit rows, the server's next_cursor is used.
        val page = msgs.takeLast(limit)
        val oldestId = if (msgs.size > limit) page.firstOrNull()?.id?.ifEmpty { null }
        else strOrNull(d, "next_cursor")
        return MessagePage(
            items = page,
            nextCursor = oldestId,
            conversationId = strOrNull(d, "conversation_id") ?: requestedId,
        )
    }

    /** 解析消息 attachments 列表。 */
    private fun parseMessageAttachments(arr: JSONArray?): List<MsgAttachment> {
        // A missing array gives no attachments. Rows that are not objects are skipped.
        if (arr == null) return emptyList()
        val out = mutableListOf<MsgAttachment>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            // The name falls back to a default label. The image flag comes from the name and the
            // MIME type.
            val name = str(a, "original_name").ifEmpty { "附件" }
            out.add(
                MsgAttachment(
                    name = name,
                    fileId = strOrNull(a, "id"),
                    downloadPath = strOrNull(a, "download_path"),
                    isImage = MsgAttachment.isImage(name, strOrNull(a, "mime_type")),
                )
            )
        }
        return out
    }

    /**
     * JSON null and a missing key give null. Otherwise the value's text is parsed as a double and
     * truncated, so 12 gives 12, "12.7" gives 12 and "abc" gives null.
     */
    private fun JSONObject.intOrNull(k: String): Int? {
        if (!has(k) || isNull(k)) return null
        return optString(k).toDoubleOrNull()?.toInt()
    }

    /**
     * Returns null when the TurnUsage built below reports isEmpty. parseMessagePage passes the
     * same row as both arguments with the token_input and token_output keys, which leaves the
     * cumulative fields empty unless the row has them.
     */
    private fun parseUsage(
        usage: JSONObject?, out: JSONObject?,
        tokenInKey: String = "input_tokens",
        tokenOutKey: String = "output_tokens",
    ): TurnUsage? {
        // usage 给出本轮输入/输出 token（键名由调用方指定），out 给出累计用量；两者都可能缺。
        val u = TurnUsage(
            input = usage?.intOrNull(tokenInKey),
            output = usage?.intOrNull(tokenOutKey),
            total = out?.intOrNull("total_tokens"),
            monthTotal = out?.intOrNull("month_total_tokens"),
            billedInput = out?.intOrNull("total_input_tokens"),
            billedOutput = out?.intOrNull("total_output_tokens"),
        )
        return if (u.isEmpty) null else u
    }

    /** 更新会话元数据（标题/置顶/状态），只发送非空字段。 */
    fun updateConversation(id: String, title: String? = null, pinned: Boolean? = null, status: String? = null) {
        // Only non-null arguments are added. With all three null, an empty object is still sent as
        // a PATCH.
        val b = JSONObject()
        title?.let { b.put("title", it) }
        pinned?.let { b.put("pinned", it) }
        status?.let { b.put("status", it) }
        request("PATCH", "/api/conversations/${encodePathSegment(id)}", b)
    }

    /** 提交反馈工单：POST /api/support/tickets。 */
    fun createSupportTicket(kind: String, content: String) {
        // Uses the default timeouts, and the returned data is ignored.
        request("POST", "/api/support/tickets", JSONObject().put("kind", kind).put("content", content))
    }

    /**
     * The upper bound, in bytes, on preview audio accepted by callVoicePreview.
     */
    private const val MAX_PREVIEW_BYTES = 720_044


    /** 试听音色:返回经校验的 WAV 字节;401 时续会话后重试一次。 */
    fun callVoicePreview(id: String): ByteArray {
        // One snapshot and a 20 s call and read timeout cover both attempts.
        val expected = captureRequestSession()
        val preview = client.newBuilder()
            .callTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        // There are at most two attempts. A 401 on the first leaves the use block, closing the
        // response, and falls through to the refresh below. A 401 on the second is thrown as
        // PREVIEW_FAILED by the isSuccessful check.
        repeat(2) { attempt ->
            preview.newCall(buildSessionRequest(
                expected, "POST", "/api/voice/preview", JSONObject().put("voice_id", id),
            ).newBuilder().header("accept", "audio/wav").build()).execute().use { resp ->
                if (resp.code == 401 && attempt == 0) return@use
                if (!resp.isSuccessful) throw ApiError(resp.code, "PREVIEW_FAILED", "试听失败，请重试")
                // Reads at most one byte past the cap so oversized audio fails the size check below.
                val audio = resp.body?.byteStream()?.let { stream ->
                    val out = java.io.ByteArrayOutputStream(); val chunk = ByteArray(8192)
                    while (out.size() <= MAX_PREVIEW_BYTES) {
                        // Each read is capped at the room left up to one byte past the limit. For
                        // example, with MAX_PREVIEW_BYTES - 100 bytes already read, at most 101
                        // more are read, and the loop then stops because the size exceeds the
                        // limit.
                        val n = stream.read(chunk, 0, minOf(chunk.size, MAX_PREVIEW_BYTES + 1 - out.size()))
                        if (n < 0) break; out.write(chunk, 0, n)
                    }
                    out.toByteArray()
                } ?: throw ApiError(502, "INVALID_AUDIO", "试听音频无效")
                // The bytes must be at least 44 long, the size of a canonical WAV header, and no
                // larger than the limit. Bytes 0 to 3 must read "RIFF" and bytes 8 to 11 "WAVE",
                // as in the RIFF WAV header.
                if (audio.size !in 44..MAX_PREVIEW_BYTES || audio.copyOf(4).decodeToString() != "RIFF" ||
                    audio.copyOfRange(8, 12).decodeToString() != "WAVE") {
                    throw ApiError(502, "INVALID_AUDIO", "试听音频无效")
                }
                return audio
            }
            // This runs only after a first-attempt 401. A failed refresh ends the preview with
            // SESSION_EXPIRED.
            if (!refreshSession(expected)) throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
        }
        throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
    }

    /**
     * Voices without an id or that are not objects are skipped, and an empty name shows the id
     * instead. current_voice may be null, and step_consent_required defaults to false.
     */
    fun callVoices(): CallVoiceCatalog {
        val o = request("GET", "/api/voice/voices")
        val a = o.optJSONArray("voices") ?: JSONArray()
        val list = (0 until a.length()).mapNotNull { i ->
            val v = a.optJSONObject(i) ?: return@mapNotNull null
            val id = str(v, "id"); if (id.isEmpty()) return@mapNotNull null
            CallVoice(id, str(v, "name").ifEmpty { id }, str(v, "gender"), str(v, "description"))
        }
        return CallVoiceCatalog(list, str(o, "default_voice"),
            strOrNull(o, "current_voice"), str(o, "engine"), o.optBoolean("step_consent_required", false))
    }

    /** 保存通话音色偏好(POST voice_id)。 */
    fun saveCallVoice(id: String, expected: FollowupSession? = null) {
        // A null session means request uses the current snapshot.
        request("POST", "/api/voice/preferences", JSONObject().put("voice_id", id), session = expected)
    }

    /**
     * 聊天 TTS 音色目录(GET /api/tts/voices)。复用 CallVoice 形状,
     * 附 default_voice。仅清单不保存。
     */
    fun ttsVoices(): Pair<List<CallVoice>, String> {
        // Parses voices the same way as callVoices, but returns only the list and the default
        // voice id.
        val o = request("GET", "/api/tts/voices")
        val a = o.optJSONArray("voices") ?: JSONArray()
        val list = (0 until a.length()).mapNotNull { i ->
            val v = a.optJSONObject(i) ?: return@mapNotNull null
            val id = str(v, "id"); if (id.isEmpty()) return@mapNotNull null
            CallVoice(id, str(v, "name").ifEmpty { id }, str(v, "gender"), str(v, "description"))
        }
        return list to str(o, "default_voice")
    }

    /** 授予 AI 使用同意(带版本号)。 */
    fun grantAiConsent() {
        request("POST", "/api/account/ai-consent",
            JSONObject().put("version", "2026-10-10"))
    }

    /**
     * These calls take the default session. Only the last two set timeouts, 20 s for requesting
     * the code and 60 s for the deletion itself.
     */
    fun revokeAiConsent() { request("DELETE", "/api/account/ai-consent") }
    fun requestAccountDeletionCode() { request("POST", "/api/account/deletion/code", timeoutSeconds = 20) }
    fun deleteAccount(code: String) { request("POST", "/api/account/deletion",
        JSONObject().put("code", code), timeoutSeconds = 60) }

    /** 上传头像(PUT 覆盖)。401 时续会话后重放一次。 */
    fun uploadAvatar(jpeg: ByteArray, expected: FollowupSession? = null) {
        // The avatar request uses the shared client's default timeouts and no call timeout.
        val expectedSession = expected ?: captureRequestSession()
        val resp = client.newCall(buildAvatarRequest(jpeg, expectedSession)).execute()
        // A 401 closes the first response and, if the refresh succeeds, sends one replay with a
        // newly built multipart body.
        val finalResp = if (resp.code == 401) {
            resp.close()
            if (!refreshSession(expectedSession)) {
                throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            }
            client.newCall(buildAvatarRequest(jpeg, expectedSession)).execute()
        } else resp
        // Only success is checked. The response body is not read.
        finalResp.use { r ->
            if (!r.isSuccessful) throw ApiError(r.code, "AVATAR_UPLOAD_FAILED", "头像上传失败(${r.code})")
        }
    }

    /**
     * The JPEG bytes are wrapped in a new multipart body on each call and sent as a PUT through
     * the session-checked builder.
     */
    private fun buildAvatarRequest(bytes: ByteArray, session: FollowupSession): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        return buildSessionBodyRequest(session, "PUT", "/api/me/avatar", body)
    }

    /** fetchAvatar 的三态结果:新字节 / 304 无变化 / 头像已移除。 */
    sealed class AvatarFetch {
        /**
         * Found holds the bytes of a 200 response, possibly empty. Unchanged stands for 304 and
         * Absent for 404.
         */
        class Found(val bytes: ByteArray) : AvatarFetch()
        object Unchanged : AvatarFetch()
        object Absent : AvatarFetch()
    }

    /**
     * 取头像(已鉴权;带 If-None-Match → 200 新字节 / 304 无变化)。404 = 头像已移除。
     * 401 续会话重放一次。
     */
    fun fetchAvatar(expected: FollowupSession? = null): AvatarFetch {
        // One snapshot and a 20 s call timeout cover the request and its single replay after a
        // 401.
        val expectedSession = expected ?: captureRequestSession()
        val fetchClient = client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
        // The conditional header is read from prefs each time the request is built, so the replay
        // sends the same ETag.
        val r0 = fetchClient.newCall(buildAvatarFetchRequest(expectedSession)).execute()
        val resp = if (r0.code == 401) {
            r0.close()
            if (!refreshSession(expectedSession)) {
                throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            }
            fetchClient.newCall(buildAvatarFetchRequest(expectedSession)).execute()
        } else r0
        return resp.use { r ->
            when {
                r.code == 200 -> {
                    // A new ETag is stored only if the session still matches, so a late response
                    // cannot seed the next account's cache key.
                    r.header("ETag")?.takeIf { it.isNotEmpty() }?.let { tag ->
                        synchronized(refreshLock) {
                            if (sessionMatchesLocked(expectedSession)) Prefs.avatarEtag = tag
                        }
                    }
                    // A missing body gives an empty array rather than an error.
                    AvatarFetch.Found(r.body?.bytes() ?: ByteArray(0))
                }
                r.code == 304 -> AvatarFetch.Unchanged
                r.code == 404 -> AvatarFetch.Absent
                else -> throw ApiError(r.code, "AVATAR_FETCH_FAILED", "头像获取失败(${r.code})")
            }
        }
    }

    /**
     * Adds If-None-Match to the session request when an ETag is stored. The ETag is read outside
     * the lock.
     */
    private fun buildAvatarFetchRequest(session: FollowupSession): Request {
        val rb = buildSessionRequest(session, "GET", "/api/me/avatar", null).newBuilder()
        Prefs.avatarEtag?.let { rb.header("If-None-Match", it) }
        return rb.build()
    }

    /**
     * After a successful delete, the ETag is cleared only if the session still matches, so the
     * next fetch does not send a tag for a picture that is gone.
     */
    fun deleteAvatar(expected: FollowupSession? = null) {
        val expectedSession = expected ?: captureRequestSession()
        request("DELETE", "/api/me/avatar", session = expectedSession)
        synchronized(refreshLock) {
            if (sessionMatchesLocked(expectedSession)) Prefs.avatarEtag = null
        }
    }

    /** 仅在同一会话 revision 且已登录时提交头像缓存。 */
    fun saveAvatarCache(session: FollowupSession, bytes: ByteArray?): Boolean {
        // The file is written while the lock is held. logout deletes the same file under this
        // lock, so the two cannot interleave, and a stale or logged-out session writes nothing.
        synchronized(refreshLock) {
            if (!sessionMatchesLocked(session) || Prefs.token.isNullOrEmpty()) return false
            // Returns false if the write or delete throws. null bytes mean the cached file is
            // deleted.
            return runCatching {
                if (bytes == null) Prefs.avatarFile.delete()
                else Prefs.avatarFile.writeBytes(bytes)
            }.isSuccess
        }
    }

    /** 登记备案的 AI 模型(公开接口 GET /api/public/ai-models)。 */
    fun aiDisclosure(): AiDisclosure {
        // Uses a 12 s timeout. Models with an empty "model" value are dropped.
        val o = request("GET", "/api/public/ai-models", timeoutSeconds = 12)
        val a = o.optJSONArray("models") ?: JSONArray()
        val models = (0 until a.length()).mapNotNull { i ->
            val m = a.optJSONObject(i) ?: return@mapNotNull null
            DisclosedModel(str(m, "vendor"), str(m, "model"), str(m, "usage"),
                strOrNull(m, "filing_number")).takeIf { it.model.isNotEmpty() }
        }
        // The ICP number comes from a nested "platform" object and is null when that object is
        // missing.
        return AiDisclosure(models, strOrNull(o, "statement"),
            o.optJSONObject("platform")?.let { strOrNull(it, "icp_number") })
    }

    /**
     * A missing key or JSON null gives null. Otherwise the value is read as a number, and if that
     * yields NaN the text is parsed, so "abc" gives null.
     */
    private fun optDoubleField(o: JSONObject, key: String): Double? {
        if (!o.has(key) || o.isNull(key)) return null
        return o.optDouble(key).takeUnless { it.isNaN() } ?: str(o, key).toDoubleOrNull()
    }

    /**
     * Truncates toward zero, so 7.9 gives 7.
     */
    private fun optIntField(o: JSONObject, key: String): Int? = optDoubleField(o, key)?.toInt()

    /** 用量明细(GET /api/wallet/usage-requests);before 为上一页的 next_before 游标。 */
    fun usageRequests(range: String, before: String? = null): UsagePage {
        // Pages hold 50 rows. The before cursor is URL-encoded, so "a b" is sent as "a+b".
        var url = "/api/wallet/usage-requests?range=$range&limit=50"
        if (before != null) url += "&before=" + java.net.URLEncoder.encode(before, "UTF-8")
        val o = request("GET", url, timeoutSeconds = 20)
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).mapNotNull { i ->
            val x = a.optJSONObject(i) ?: return@mapNotNull null
            // A row without an id gets one made from its index and time, such as "row-3-" followed
            // by created_at, so that list keys can still tell rows apart.
            val pk = str(x, "id").ifEmpty { "row-$i-${str(x, "created_at")}" }
            UsageItem(pk, str(x, "created_at"), str(x, "request_text"),
                optIntField(x, "input_tokens"),
                optIntField(x, "output_tokens"),
                optIntField(x, "total_tokens"),
                strOrNull(x, "model_display_name"), strOrNull(x, "request_kind"),
                strOrNull(x, "reply_excerpt"))
        }
        // No "summary" object gives a null summary. Missing totals inside it count as 0, and token
        // totals are read as doubles then turned into Long.
        val s = o.optJSONObject("summary")
        val summary = if (s == null) null else UsageSummary(
            optIntField(s, "requests") ?: 0,
            (optDoubleField(s, "input_tokens") ?: 0.0).toLong(),
            (optDoubleField(s, "output_tokens") ?: 0.0).toLong(),
            (optDoubleField(s, "total_tokens") ?: 0.0).toLong())
        return UsagePage(items, strOrNull(o, "next_before"), summary)
    }

    fun planCatalog(): List<PlanCatalogItem> {
        // Uses a 15 s timeout. Rows that are not objects are skipped.
        val resp = request("GET", "/api/plans", timeoutSeconds = 15)
        val plans = resp.optJSONArray("plans") ?: JSONArray()
        return buildList {
            for (i in 0 until plans.length()) {
                val p = plans.optJSONObject(i) ?: continue
                add(
                    PlanCatalogItem(
                        id = p.str("id"),
                        name = p.str("name"),
                        monthlyQuota = if (p.isNull("monthly_credit_quota")) null else p.optDouble("monthly_credit_quota").takeUnless { it.isNaN() } ?: p.str("monthly_credit_quota").toDoubleOrNull(),
                        maxConcurrency = if (p.isNull("max_concurrency")) null else p.optInt("max_concurrency").takeIf { it > 0 },
                        features = buildList {
                            val features = p.optJSONArray("features") ?: JSONArray()
                            for (j in 0 until features.length()) {
                                val feature = features.optString(j)
                                // org.json's optString turns a JSON null entry into the text
                                // "null", so that value is dropped along with blank entries.
                                if (feature.isNotBlank() && feature != "null") add(feature)
                            }
                        },
                    ),
                )
            }
        }
    }

    private fun parseFiles(d: JSONObject): List<RemoteFile> {
        // Accepts "files" or "items". The id falls back to "file_id", and rows with neither are
        // skipped.
        val arr = d.optJSONArray("files") ?: d.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.str("id").ifEmpty { o.str("file_id") }
                if (id.isEmpty()) continue
                add(
                    RemoteFile(
                        id = id,
                        name = o.str("display_name").ifEmpty { o.str("original_name").ifEmpty { o.str("name").ifEmpty { "未命名" } } },
                        sizeBytes = o.optLong("size_bytes").takeIf { it > 0 },
                        createdAt = o.strOrNull("created_at"),
                        mimeType = o.strOrNull("mime_type"),
                        category = o.strOrNull("category"),
                        thumbnailPath = o.strOrNull("thumbnail_path"),
                    )
                )
            }
        }
    }

    /** 单个动态 URL 路径段编码为 URI 语义(空格 %20,非表单 +)。 */
    fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Delete a file in the given area (`inbound` or `outbound`). */
    fun deleteFile(fileId: String, area: String) {
        // Only the file id is encoded as a path segment. The area is inserted as given.
        request("DELETE", "/api/files/$area/${encodePathSegment(fileId)}")
    }

    /**
     * Stream an already encoded API path to disk, keeping its exact path/query
     * and retrying once after a 401 session refresh.
     */
    fun downloadPath(path: String, target: File) {
        // The path is used exactly as passed, with no encoding here, so the caller must supply an
        // already encoded path and query.
        val session = captureRequestSession()
        val built = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        // A 401 gives one refresh and one replay under the same snapshot. A failed refresh throws
        // UNAUTHORIZED.
        val resp = if (built.code != 401) {
            built
        } else {
            built.close()
            if (!refreshSession(session)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use {
            if (!it.isSuccessful) throw ApiError(it.code, "DOWNLOAD_FAILED", "下载失败(${it.code})")
            val body = it.body ?: throw ApiError(0, "DOWNLOAD_FAILED", "下载失败(空响应)")
            // The body is streamed to the file with copyTo and is not buffered whole.
            // FileOutputStream replaces any earlier contents of target.
            FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
        }
    }

    /** AI→我的列表(outbound)。 */
    fun outputs(): List<RemoteFile> = parseFiles(request("GET", "/api/files/outbound"))

    /** 我→AI 列表(进件)。 */
    fun inboundFiles(): List<RemoteFile> = parseFiles(request("GET", "/api/files/inbound"))

    /** 下载指定文件到本机 target;area 为 "inbound"/"outbound",其他值走统一 /api/files。 */
    fun downloadFile(fileId: String, area: String?, target: File) {
        // The id is encoded once and reused for both the first attempt and the replay.
        val session = captureRequestSession()
        val encodedFileId = encodePathSegment(fileId)
        // null and any area other than the two named ones use the unified download path.
        val path = when (area) {
            "outbound" -> "/api/files/outbound/$encodedFileId/download"
            "inbound" -> "/api/files/inbound/$encodedFileId/download"
            else -> "/api/files/$encodedFileId/download"
        }
        // Follows the same 401 refresh-and-replay pattern as downloadPath.
        val built = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        val resp = if (built.code != 401) built else {
            built.close()
            if (!refreshSession(session)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use {
            if (!it.isSuccessful) throw ApiError(it.code, "DOWNLOAD_FAILED", "下载失败(${it.code})")
            val body = it.body ?: throw ApiError(0, "DOWNLOAD_FAILED", "下载失败(空响应)")
            // 流式写文件,不整文件读进内存
            FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
        }
    }

    // ===== /api/mailbox:系统邮箱(入信/发信) =====

    fun mailboxInfo(): MailboxInfo {
        // The address may be null, and a missing "enabled" counts as enabled.
        val d = request("GET", "/api/mailbox")
        return MailboxInfo(d.strOrNull("address"), d.optBoolean("enabled", true))
    }

    fun mails(folder: String = "inbox", q: String = "", limit: Int = 50): List<MailItem> {
        // The query is trimmed and encoded with encodePathSegment, so "a b" becomes "a%20b". A
        // blank query is left out.
        val base = "/api/mailbox/messages?limit=$limit&folder=$folder"
        val path = if (q.isBlank()) base else base + "&q=" + encodePathSegment(q.trim())
        val d = request("GET", path)
        val arr = d.optJSONArray("items") ?: d.optJSONArray("messages") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Rows that are not objects are skipped, and an empty subject shows a placeholder.
                // A missing uid reads as 0.
                add(MailItem(o.optInt("uid"), o.str("from"), o.str("to"), o.str("subject").ifEmpty { "(无主题)" }, o.str("date"), o.optBoolean("seen")))
            }
        }
    }

    /**
     * Posts the folder and returns the translated subject and text, along with whether the server
     * reports them as truncated.
     */
    @Throws(JSONException::class)
    fun translateMail(uid: Int, folder: String = "inbox"): MailTranslation {
        val d = request("POST", "/api/mailbox/messages/$uid/translate", JSONObject().put("folder", folder))
        return MailTranslation(d.str("subject"), d.str("text"), d.optBoolean("truncated"))
    }

    /**
     * The response's uid falls back to the requested one. When there is no plain text, the HTML
     * body is turned into text by htmlToPlain.
     */
    fun mail(uid: Int, folder: String = "inbox"): MailDetail {
        val d = request("GET", "/api/mailbox/messages/$uid?folder=$folder")
        val ats = d.optJSONArray("attachments") ?: JSONArray()
        return MailDetail(
            uid = d.optInt("uid", uid),
            subject = d.str("subject").ifEmpty { "(无主题)" },
            from = d.str("from"),
            to = d.str("to"),
            date = d.str("date"),
            text = d.str("text").ifEmpty { htmlToPlain(d.str("html")) },
            attachments = buildList {
                for (i in 0 until ats.length()) {
                    val a = ats.optJSONObject(i) ?: continue
                    // Unnamed attachments are numbered from 1. An empty content type gives null,
                    // and a zero or missing size gives null.
                    add(MailAttachment(a.str("filename").ifEmpty { "附件${i + 1}" }, a.str("contentType").ifEmpty { null }, a.optInt("size").takeIf { it > 0 }))
                }
            },
        )
    }

    /**
     * index is the attachment's position in the message. This uses the same snapshot, 401
     * refresh-and-replay and streaming write as downloadFile.
     */
    @Throws(IOException::class, InterruptedException::class, ApiError::class)
    fun downloadMailAttachment(uid: Int, index: Int, folder: String, target: File) {
        val session = captureRequestSession()
        val path = "/api/mailbox/messages/$uid/attachments/$index?folder=$folder"
        val built = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        val resp = if (built.code != 401) built else {
            built.close()
            if (!refreshSession(session)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use {
            if (!it.isSuccessful) throw ApiError(it.code, "DOWNLOAD_FAILED", "附件下载失败(${it.code})")
            val body = it.body ?: throw ApiError(0, "DOWNLOAD_FAILED", "附件下载失败(空响应)")
            FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
        }
    }

    /** 极简去标签,供无 text 的仅-HTML 邮件兜底阅读(不做沙箱渲染)。 */
    private fun htmlToPlain(html: String): String {
        // The steps run in order. Script and style elements are removed with their contents, so no
        // script text survives tag stripping. Block ends and <br> become newlines before the
        // remaining tags are dropped. Then a few entities are decoded, lines are trimmed and blank
        // lines removed, so "<p>Hi</p><p>there</p>" gives "Hi\nthere".
        if (html.isEmpty()) return ""
        return html
            .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "")
            .replace(HTML_BLOCK, "\n")
            .replace(HTML_TAG, "")
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    /** 发送邮件;可带抄送/密送,forwardUid 非空时转发 forwardFolder 中的原邮件。 */
    @Throws(JSONException::class)
    fun sendMail(to: List<String>, subject: String, content: String, cc: List<String> = emptyList(), bcc: List<String> = emptyList(), forwardUid: Int? = null, forwardFolder: String = "inbox") {
        // Recipient lists are sent as JSON arrays. cc and bcc are left out when empty.
        val body = JSONObject().put("to", JSONArray(to)).put("subject", subject).put("content", content)
        if (cc.isNotEmpty()) body.put("cc", JSONArray(cc))
        if (bcc.isNotEmpty()) body.put("bcc", JSONArray(bcc))
        // The forward fields are added only when a uid is given. forwardFolder defaults to the
        // inbox.
        if (forwardUid != null) { body.put("forward_uid", forwardUid); body.put("forward_folder", forwardFolder) }
        request("POST", "/api/mailbox/send", body)
    }

    /** trashMail:把邮件移入后端回收站;restoreMail:从回收站恢复;deleteMailForever:从回收站永久删除。 */
    fun trashMail(uid: Int, folder: String = "inbox") {
        // Trashing names the source folder. Restore and permanent delete address the trash by uid
        // alone.
        request("POST", "/api/mailbox/messages/${uid}/trash", JSONObject().put("folder", folder))
    }
    fun restoreMail(uid: Int) {
        request("POST", "/api/mailbox/trash/${uid}/restore")
    }
    fun deleteMailForever(uid: Int) {
        request("DELETE", "/api/mailbox/trash/${uid}")
    }

    /**
     * Builds a contact from the id, name and address fields of one JSON object.
     */
    private fun JSONObject.toMailContact() = MailContact(
        str("id"), str("name"), str("address"))

    /** 发件人快捷通讯录。 */
    fun mailContacts(): List<MailContact> {
        val d = request("GET", "/api/mailbox/contacts")
        val arr = d.optJSONArray("contacts") ?: org.json.JSONArray()
        val out = mutableListOf<MailContact>()
        // Rows that are not objects are skipped.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it.toMailContact()) }
        return out
    }

    @Throws(JSONException::class)
    fun addMailContact(name: String, address: String): MailContact {
        val d = request("POST", "/api/mailbox/contacts",
            JSONObject().put("name", name).put("address", address))
        // Works whether the server nests the new contact under "contact" or returns it flat.
        return (d.optJSONObject("contact") ?: d).toMailContact()
    }

    fun deleteMailContact(id: String) {
        // The contact id is encoded as a single path segment.
        request("DELETE", "/api/mailbox/contacts/${encodePathSegment(id)}")
    }

    /** GET /api/reminders → { ok, items:[...], reason };ok=false 时第二项为原因文案,否则为 null。 */
    fun reminders(): Pair<List<Reminder>, String?> {
        val d = request("GET", "/api/reminders")
        val arr = d.optJSONArray("items") ?: JSONArray()
        // Rows without an id get "r" plus their index, for example "r2", so list keys stay
        // distinct. Missing names get a placeholder. "enabled" defaults to true and "one_shot" to
        // false.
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
        // A missing "ok" counts as true and gives a null reason. ok false with an empty reason
        // gives a default message.
        val reason = if (!d.optBoolean("ok", true)) d.str("reason").ifEmpty { "暂时读不到提醒" } else null
        return list to reason
    }

    /** GET /api/second-brain → { pages:[...], paused_reason, enabled } */
    fun brainOverview(): BrainOverview {
        // A missing "enabled" counts as false. Rows that are not objects are skipped.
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
        // Only trimmed lines starting with "- " or "* " are kept. The marker and any [src:...]
        // tags are removed, so "  - fact [src:a1] " gives "fact", and items left empty are
        // dropped.
        val d = request("GET", "/api/second-brain/pages/" + URLEncoder.encode(pageId, "UTF-8"))
        return d.str("content").split("\n")
            .map { it.trim() }
            .filter { it.startsWith("- ") || it.startsWith("* ") }
            .map { SRC_MARKER.replace(it.drop(2), "").trim() }
            .filter { it.isNotEmpty() }
    }

    @Throws(JSONException::class)
    fun brainCorrect(pageId: String, action: String, quoted: String?, expected: String?) {
        // The quoted and expected texts are sent only when non-null.
        val body = JSONObject().put("page_id", pageId).put("action", action)
        if (quoted != null) body.put("quoted_text", quoted)
        if (expected != null) body.put("expected_text", expected)
        request("POST", "/api/second-brain/corrections", body)
    }

    /** skill_key 为空时返回 null;display_name 为空时用 skill_key。 */
    private fun parseOptionalSkill(o: JSONObject): OptionalSkill? {
        // The response object may be the skill itself, as in setOptionalSkill, or a list row, as
        // in skills().
        val key = o.str("skill_key")
        if (key.isEmpty()) return null
        return OptionalSkill(key, o.str("display_name").ifEmpty { key }, o.str("description"), o.optBoolean("enabled"))
    }

    /** GET /api/skills → { bundled:[{skill_key, display_name, description}], optional:[{..., enabled}] } */
    fun skills(): Skills {
        // Both lists tolerate a missing array. Entries without a skill_key are dropped, and a
        // display name falls back to the key.
        val d = request("GET", "/api/skills")
        val bundledArr = d.optJSONArray("bundled") ?: JSONArray()
        val bundled = (0 until bundledArr.length()).mapNotNull { i ->
            bundledArr.optJSONObject(i)?.let { o ->
                val key = o.str("skill_key")
                if (key.isEmpty()) null
                else Skill(key, o.str("display_name").ifEmpty { key }, o.str("description"), o.str("category"))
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
        // The response must carry a skill_key. Otherwise BAD_RESPONSE is thrown with status 200,
        // since the HTTP call itself succeeded.
        val d = request("PATCH", "/api/skills/optional/" + URLEncoder.encode(skillKey, "UTF-8"),
            JSONObject().put("enabled", enabled))
        return parseOptionalSkill(d) ?: throw ApiError(200, "BAD_RESPONSE", "响应无法解析")
    }

    /** 下载办公文档转码预览 PDF → 缓存文件。 */
    @Throws(IOException::class, InterruptedException::class, ApiError::class)
    fun downloadOfficePreview(path: String, target: File) {
        // 后端:成功返回 PDF 流;失败返回 {error:{code,message}}
        val session = captureRequestSession()
        // Follows the same snapshot and single 401 refresh-and-replay pattern as the other
        // downloads.
        var resp = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        if (resp.code == 401) {
            resp.close()
            if (!refreshSession(session))
                throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            resp = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use { r ->
            if (!r.isSuccessful) {
                // A failed response is read as an error envelope. A body that is not JSON falls
                // back to PREVIEW_FAILED and a message with the status.
                val txt = r.body?.string().orEmpty()
                val err = runCatching { JSONObject(txt).optJSONObject("error") }.getOrNull()
                throw ApiError(
                    r.code,
                    err?.str("code").orEmpty().ifEmpty { "PREVIEW_FAILED" },
                    err?.str("message").orEmpty()
                        .ifEmpty { "预览生成失败(${r.code})" })
            }
            val body = r.body ?: throw ApiError(0, "PREVIEW_FAILED", "预览生成失败(空响应)")
            val maxBytes = 100L * 1024 * 1024   // PDF 上限 100MB
            // A declared length over 100 MiB is rejected before reading. contentLength is -1 when
            // the length is unknown, so such bodies pass here and are bounded by the loop below.
            if (body.contentLength() > maxBytes)
                throw ApiError(413, "PREVIEW_TOO_LARGE", "预览超过100MB，请打开原文件")
            var written = 0L
            FileOutputStream(target).use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        written += n
                        // The running total is checked before each write, so at most 100 MiB
                        // reaches the file. A preview one byte larger throws 413 partway through.
                        if (written > maxBytes)
                            throw ApiError(413, "PREVIEW_TOO_LARGE", "预览超过100MB，请打开原文件")
                        out.write(buf, 0, n)
                    }
                }
            }
        }
    }

    // ── SSE STREAMING SPEECH ───────────────────────

    /** Stream TTS for `text`, delivering each chunk as raw 24 kHz mono
     *  s16le PCM bytes via `onAudio` as it arrives. Every yielded chunk is an
     *  even number of bytes (one s16 sample = 2 bytes); no WAV header.
     *  Uses `/api/tts/speech` (the raw-PCM SSE endpoint).
     *  Runs on the CALLER's thread and BLOCKS until the stream finishes or
     *  errors — never call from the main thread. Throws `ApiError` on HTTP
     *  error or stream error event. */
    fun streamSpeech(text: String, onCall: (Call) -> Unit, voiceId: String = "", speed: Double = 1.0, session: FollowupSession? = null, onAudio: (ByteArray) -> Unit) {
        // One snapshot serves the first request and its single replay. The voice is sent only when
        // non-empty.
        val requestSession = session ?: captureRequestSession()
        val body = JSONObject().put("text", text).put("stream", true).put("speed", speed)
        if (voiceId.isNotEmpty()) body.put("voice_id", voiceId)

        // Longer read timeout for a streaming response, which can go quiet
        // for a while before emitting a burst.
        val streamClient = client.newBuilder().readTimeout(70, TimeUnit.SECONDS).build()
        // The new Call is handed to onCall before it runs, so the caller can cancel it from
        // another thread. A replay after a 401 hands over the new Call too.
        fun execute(): Response {
            val call = streamClient.newCall(buildSessionRequest(requestSession, "POST", "/api/tts/speech", body, true))
            onCall(call)
            return call.execute()
        }
        var response = execute()
        if (response.code == 401) {
            response.close()
            if (!refreshSession(requestSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            response = execute()
        }
        response.use { resp ->
            if (!resp.isSuccessful || resp.header("content-type")?.contains("text/event-stream") != true) {
                val raw = resp.body?.string() ?: ""
                val err = runCatching { JSONObject(raw).optJSONObject("error") }.getOrNull()
                throw ApiError(resp.code, err?.let { str(it, "code") }.orEmpty().ifEmpty { "TTS_FAILED" }, (err?.let { str(it, "message") } ?: "").ifEmpty { "暂时无法朗读，请重试" })
            }
            val source = resp.body?.source() ?: throw ApiError(502, "TTS_INTERRUPTED", "朗读中断，请重试")
            // Audio is accepted only after a format event that names 24 kHz, one channel and
            // pcm_s16le.
            var formatValidated = false
            while (true) {
                // readUtf8Line returns null at end of stream. That exits the loop and throws
                // TTS_INTERRUPTED below, because a normal end needs a "done" event.
                val line = source.readUtf8Line() ?: break
                // Only data lines carry events. Event names, comments and blank lines are skipped,
                // as are data lines that are not JSON.
                if (!line.startsWith("data:")) continue
                val event = runCatching { JSONObject(line.removePrefix("data:").trim()) }.getOrNull() ?: continue
                when (val type = event.optString("type") ?: continue) {
                    // A non-matching format event invalidates any earlier one.
                    "format" -> formatValidated = event.optInt("sample_rate") == 24000 && event.optInt("channels") == 1 && event.optString("encoding") == "pcm_s16le"
                    "audio" -> {
                        // Bad base64 gives null. That, an empty chunk or an odd byte count such as
                        // 4801, which cannot hold whole 16-bit samples, fails the stream with
                        // TTS_FORMAT.
                        val bytes = runCatching { Base64.getDecoder().decode(event.optString("audio")) }.getOrNull()
                        if (!formatValidated || bytes == null || bytes.isEmpty() || bytes.size % 2 != 0) throw ApiError(502, "TTS_FORMAT", "朗读音频格式异常")
                        onAudio(bytes)
                    }
                    "error" -> throw ApiError(502, "TTS_INTERRUPTED", "朗读中断，请重试")
                    "done" -> return
                }
            }
            throw ApiError(502, "TTS_INTERRUPTED", "朗读中断，请重试")
        }
    }

    // ── SPEECH (ASR) ───────────────────────────────

    /** Upload a WAV for transcription. Blocking — call off main. */
    fun transcribe(wav: ByteArray, session: FollowupSession? = null): String {
        // The WAV is posted as multipart, with one refresh and one replay after a 401.
        val requestSession = session ?: captureRequestSession()
        var resp = client.newCall(buildTranscribeRequest(wav, requestSession)).execute()
        if (resp.code == 401) {
            resp.close()
            if (!refreshSession(requestSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            resp = client.newCall(buildTranscribeRequest(wav, requestSession)).execute()
        }
        // The body is read and the response closed before any parsing.
        val (text, code) = resp.use { (it.body?.string() ?: "") to it.code }
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (code !in 200..299) {
            val err = json?.optJSONObject("error")
            throw ApiError(code, err?.let { str(it, "code") }.orEmpty().ifEmpty { "ASR_FAILED" }, (err?.let { str(it, "message") } ?: "").ifEmpty { "识别失败($code)" })
        }
        // A 2xx response without data.text returns an empty string, not an error.
        return json?.optJSONObject("data")?.let { str(it, "text") }.orEmpty()
    }

    private fun buildTranscribeRequest(wav: ByteArray, session: FollowupSession): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "speech.wav", wav.toRequestBody("audio/wav".toMediaType())).build()
        // The body is built anew for each attempt from the same bytes.
        return buildSessionBodyRequest(session, "POST", "/api/asr/transcribe", body)
    }

    // ── PLAN (subscription + wallet) ───────────────

    /** `GET /api/subscriptions/current` + `GET /api/wallet`, merged. */
    fun plan(): Plan {
        // The two requests run one after the other, each with its own snapshot, so a session
        // switch between them can mix the results.
        val subscription = request("GET", "/api/subscriptions/current").optJSONObject("subscription")
        val wallet = request("GET", "/api/wallet").optJSONObject("wallet")
        // Credits are read as a number or numeric text, and default to 0.0 when the wallet or the
        // field is missing.
        val credits = wallet?.let { it.optDouble("available_credits").takeIf { d -> !d.isNaN() } ?: str(it, "available_credits").toDoubleOrNull() } ?: 0.0
        return Plan(
            subscription?.let { strOrNull(it, "plan_name") }, subscription?.let { strOrNull(it, "status") }, subscription?.let { strOrNull(it, "ends_at") },
            credits, subscription?.let { strOrNull(it, "plan_id") }, wallet?.let { strOrNull(it, "credit_cycle_ends_at") },
            wallet?.optInt("clawhub_daily_used") ?: 0, wallet?.optInt("clawhub_daily_quota") ?: 0,
        )
    }

    // ── FILES ──────────────────────────────────────

    /** Upload one file via multipart `POST /api/files`. Field name `file`. */
    fun uploadFile(name: String, mime: String?, bytes: ByteArray, session: FollowupSession? = null): UploadedFile {
        val requestSession = session ?: captureRequestSession()
        // The name goes into the multipart part's Content-Disposition header, so quotes become "_"
        // and CR and LF are removed. For example, a"b\n.txt becomes a_b.txt.
        val safe = name.replace('"', '_').replace("\r", "").replace("\n", "")
        var response = client.newCall(buildUploadRequest(safe, bytes, mime, requestSession)).execute()
        if (response.code == 401) {
            response.close()
            if (!refreshSession(requestSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            response = client.newCall(buildUploadRequest(safe, bytes, mime, requestSession)).execute()
        }
        val (text, code) = response.use { (it.body?.string() ?: "") to it.code }
        val json = runCatching { JSONObject(text) }.getOrNull()
        val f = json?.optJSONObject("data")?.optJSONObject("file")
        // A 2xx response without data.file is also an error, falling back to UPLOAD_FAILED.
        if (code !in 200..299 || f == null) {
            val err = json?.optJSONObject("error")
            throw ApiError(code, (err?.let { str(it, "code") } ?: "").ifEmpty { "UPLOAD_FAILED" }, (err?.let { str(it, "message") } ?: "").ifEmpty { "上传失败($code)" })
        }
        // The server's original_name wins, and the cleaned local name is used only when it is
        // empty. A size of zero or less gives null.
        return UploadedFile(str(f, "id"), str(f, "original_name").ifEmpty { safe }, f.optLong("size_bytes").takeIf { it > 0 })
    }

    /**
     * A missing MIME type is sent as application/octet-stream.
     */
    private fun buildUploadRequest(name: String, bytes: ByteArray, mime: String?, session: FollowupSession): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody((mime ?: "application/octet-stream").toMediaType())).build()
        return buildSessionBodyRequest(session, "POST", "/api/files", body)
    }

    /**
     * The supplement is read from presentation.supplement, or from a top-level "supplement" when
     * that is missing. The state falls back to "status". steer_returned counts only when it is the
     * JSON boolean true.
     */
    internal fun parseFollowup(j: JSONObject): Followup {
        val supplement = j.optJSONObject("presentation")?.optJSONObject("supplement") ?: j.optJSONObject("supplement")
        return Followup(
            str(j, "id"), str(j, "client_id"), str(j, "conversation_id"), str(j, "after_task_id"), strOrNull(j, "task_id"), str(j, "message"),
            (j.optJSONArray("file_ids") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } },
            str(j, "state").ifEmpty { str(j, "status") },
            supplement?.let { strOrNull(it, "mode") },
            supplement?.let { strOrNull(it, "label") },
            CardJson.int(j.opt("queue_rank")), j.opt("steer_returned") == true, strOrNull(j, "updated_at")
        )
    }

    /**
     * A null queue object gives null. steer_ready, like steer_returned, must be the boolean true.
     */
    internal fun parseFollowupQueue(j: JSONObject?) = j?.let { FollowupQueue(CardJson.int(it.opt("version")), strOrNull(it, "active_task_id"), it.opt("steer_ready") == true) }

    /**
     * A value that is not an array gives no options. Entries that are not strings are dropped
     * before ReplyOptions.sanitize sees the list.
     */
    internal fun parseReplyOptions(value: Any?): List<String> {
        val raw = value as? JSONArray ?: return emptyList()
        return ReplyOptions.sanitize((0 until raw.length()).mapNotNull { raw.opt(it) as? String })
    }

    /**
     * Exposes the capability header map to callers that build their own requests.
     */
    val clientCapsHeaders: Map<String, String>
        get() = capsHeaders


    fun enqueueFollowup(
        conversationId: String,
        afterTaskId: String,
        clientId: String,
        message: String,
        fileIds: List<String>,
        session: FollowupSession? = null,
    ): Followup {
        // The response must hold a "followup" object, or getJSONObject throws JSONException.
        val j = request(
            method = "POST",
            path = "/api/tasks/followups",
            body = JSONObject()
                .put("conversation_id", conversationId)
                .put("after_task_id", afterTaskId)
                .put("client_id", clientId)
                .put("message", message)
                .put("file_ids", JSONArray(fileIds)),
            timeoutSeconds = 20,
            session = session,
            extraHeaders = capsHeaders,
        ).getJSONObject("followup")
        return parseFollowup(j)
    }

    // 查询排队中的后续消息
    fun followups(
        conversationId: String,
        session: FollowupSession? = null,
    ): List<Followup> = followupsWithQueue(conversationId, session).items

    fun followupsWithQueue(
        conversationId: String,
        session: FollowupSession? = null,
    ): FollowupList {
        val j = request(
            method = "GET",
            path = "/api/tasks/followups?conversation_id=${encodePathSegment(conversationId)}",
            timeoutSeconds = 20,
            session = session,
            extraHeaders = capsHeaders,
        )
        // A missing array gives an empty list. Entries that are not objects are skipped.
        val arr = j.optJSONArray("followups") ?: JSONArray()
        val list = ArrayList<Followup>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i)?.let { parseFollowup(it) } ?: continue
            list.add(item)
        }
        return FollowupList(list, parseFollowupQueue(j.optJSONObject("queue")))
    }

    fun cancelFollowup(
        id: String,
        session: FollowupSession? = null,
    ): Followup {
        // The DELETE is sent without a body. The response must hold the cancelled "followup"
        // object.
        val j = request(
            method = "DELETE",
            path = "/api/tasks/followups/${encodePathSegment(id)}",
            timeoutSeconds = 20,
            session = session,
        ).getJSONObject("followup")
        return parseFollowup(j)
    }

    fun verifyRetainedFollowup(
        conversationId: String,
        draftId: String,
        message: String,
        fileIds: List<String>,
        session: FollowupSession? = null,
    ): Followup? {
        val j = request(
            method = "POST",
            path = "/api/tasks/followups/verify-retained",
            body = JSONObject()
                .put("conversation_id", conversationId)
                .put("draft_id", draftId)
                .put("message", message)
                .put("file_ids", JSONArray(fileIds)),
            timeoutSeconds = 20,
            session = session,
        )
        // Anything but the boolean true for "matched" means no retained followup, and null is
        // returned. A match without a followup object raises IOException.
        if (j.opt("matched") != true) return null
        return parseFollowup(
            j.optJSONObject("followup") ?: throw IOException("核对回执不完整")
        ) ?: throw IOException("核对回执不完整")
    }

    internal fun parseToolResults(value: Any?): List<ToolResult> {
        val arr = value as? JSONArray ?: return emptyList()
        val out = ArrayList<ToolResult>()
        // Only the first 10 entries are examined, and invalid ones still count toward that limit.
        // For example, 12 entries with 3 invalid among the first 10 give 7 results.
        for (i in 0 until minOf(arr.length(), 10)) {
            val j = arr.opt(i) as? JSONObject ?: continue
            val title = j.opt("title") as? String ?: continue
            val url = j.opt("url") as? String ?: continue
            val domain = j.opt("domain") as? String ?: continue
            if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
                url.length > 2048 || domain.isEmpty() || domain.length > 253
            ) continue
            out.add(ToolResult(title.take(120).ifEmpty { domain }, url, domain))
        }
        return out
    }

    internal fun parseThinking(j: JSONObject): ThinkingUpdate? {
        // An absent, null or negative block index rejects the update. Durations below zero are
        // raised to 0.
        if (!j.has("block") || j.isNull("block")) return null
        val block = j.optInt("block", -1)
        if (block < 0) return null
        return ThinkingUpdate(
            block = block,
            text = j.str("text"),
            reset = j.optBoolean("reset", false),
            durationMs = j.optLong("duration_ms", 0).coerceAtLeast(0),
            thinkingMs = j.optLong("thinking_ms", 0).coerceAtLeast(0),
            done = j.optBoolean("done", false),
            truncated = j.optBoolean("truncated", false),
        )
    }

    internal fun parseDeliveryReceipt(j: JSONObject?): DeliveryReceipt? {
        // A receipt is accepted only for this exact combination of channel, payload scope,
        // recipient delivery and attachment values. Any other shape gives null.
        if (j == null || j.str("channel") != "wechat" ||
            j.str("payload_scope") != "text" ||
            j.str("recipient_delivery") != "unknown" ||
            j.str("attachments") != "not_checked"
        ) return null
        // States outside the four known values are rejected, which also returns null.
        val state = j.str("state").takeIf { it in listOf("sending", "accepted", "rejected", "unknown") }
            ?: return null
        return DeliveryReceipt(state)
    }

    internal fun parseProcess(j: JSONObject?): ProcessSnapshot? {
        j ?: return null
        // Only version 1 timelines are parsed. Other versions give null so that callers ignore
        // them.
        if (j.optInt("version", 0) != 1) return null
        val wire = j.optJSONArray("items") ?: JSONArray()
        val revision = j.optInt("revision", 0)
        val items = ArrayList<ProcessItem>()
        for (i in 0 until wire.length()) {
            val item = wire.optJSONObject(i) ?: continue
            val kind = item.str("kind")
            val text = item.str("text")
            val name = item.str("name")
            val phase = item.str("phase")
            val icon = item.str("detail")
            val durationMs = item.intOrNull("duration_ms")
            val truncated = item.optBoolean("truncated", false)
            items.add(
                ProcessItem(
                    kind = kind,
                    text = text,
                    name = name,
                    phase = phase,
                    detail = icon,
                    durationMs = durationMs,
                    truncated = truncated,
                    results = if (kind == "tool" && phase == "result") {
                        // Tool results are parsed only for items whose kind is "tool" and whose
                        // phase is "result".
                        parseToolResults(item.opt("results"))
                    } else {
                        emptyList()
                    },
                )
            )
        }
        return ProcessSnapshot(
            revision = revision,
            items = items,
            truncated = j.optBoolean("truncated"),
            orderComplete = j.optBoolean("order_complete", true),
            thinkingTruncated = j.optBoolean("thinking_truncated", false),
        )
    }

    // 依次取顶层、task、task.output 中第一组非空的回复选项
    internal fun parseCompletedReplyOptions(obj: JSONObject): List<String> {
        val task = obj.optJSONObject("task")
        // An empty top-level array counts as absent, so the task's options, then the output's, are
        // tried next.
        return listOf(
            obj.opt("reply_options"),
            task?.opt("reply_options"),
            task?.optJSONObject("output")?.opt("reply_options"),
        ).firstNotNullOfOrNull { value -> parseReplyOptions(value).takeIf { it.isNotEmpty() } }
            ?: emptyList()
    }

    fun stripStoppedSuffix(content: String): String {
        // The suffix is matched after trailing whitespace is removed. For example, "答案(已停止)  "
        // gives "答案". Without the suffix, the original content is trimmed at both ends.
        val trimmed = content.trimEnd()
        val stripped = if (trimmed.endsWith("(已停止)")) {
            trimmed.removeSuffix("(已停止)")
        } else {
            content
        }
        return stripped.trim()
    }

    // ===== 取消任务 =====

    fun cancelTask(taskId: String) {
        // Sent without a body, so buildRequest posts "{}". The response data is ignored.
        request(
            method = "POST",
            path = "/api/tasks/${encodePathSegment(taskId)}/cancel",
            timeoutSeconds = 20,
        )
    }

    // ===== 查询任务 =====

    fun task(id: String, session: FollowupSession? = null): TaskStatus {
        val j = request(
            method = "GET",
            path = "/api/tasks/${encodePathSegment(id)}",
            timeoutSeconds = 20,
            session = session,
            extraHeaders = capsHeaders,
        )
        // A response without a "task" object gives BAD_RESPONSE with status 0.
        val task = j.optJSONObject("task")
            ?: throw ApiError(status = 0, code = "BAD_RESPONSE", message = "任务状态无法解析")
        val output = task.optJSONObject("output")
        // Tool calls are read from the top level, then from inside the task. Entries without a
        // tool name are skipped.
        val rawCalls = j.optJSONArray("tool_calls")
            ?: task.optJSONArray("tool_calls")
            ?: JSONArray()
        val calls = ArrayList<TaskToolCall>()
        for (i in 0 until rawCalls.length()) {
            val c = rawCalls.optJSONObject(i) ?: continue
            val tool = c.str("tool")
            if (tool.isEmpty()) continue
            calls.add(
                TaskToolCall(
                    tool = tool,
                    startedAt = c.strOrNull("started_at"),
                    durationMs = c.intOrNull("duration_ms"),
                )
            )
        }
        return TaskStatus(
            status = task.str("status"),
            content = output?.strOrNull("content"),
            usage = parseUsage(task.optJSONObject("usage"), output),
            toolCalls = calls,
            errorCode = run {
                // A version 1 presentation in the "stopped" state reports TASK_STOPPED, which
                // makes TaskStatus.stopped true when the status is "failed". Otherwise the first
                // error code found at the top level, on the task, or under task.error is used.
                val presentation = task.optJSONObject("presentation")
                if (presentation != null && presentation.optInt("version") == 1 &&
                    presentation.optString("state") == "stopped"
                ) {
                    "TASK_STOPPED"
                } else {
                    j.strOrNull("error_code")
                        ?: task.strOrNull("error_code")
                        ?: task.optJSONObject("error")?.strOrNull("code")
                }
            },
            process = parseProcess(j.optJSONObject("process_timeline")),
            deliveryReceipt = parseDeliveryReceipt(j.optJSONObject("delivery_receipt")),
            logicalWorkState = j.optJSONObject("logical_work")?.strOrNull("state"),
            logicalQuestionId = j.optJSONObject("logical_work")?.strOrNull("question_id"),
            logicalContinued = j.optJSONObject("logical_work")?.let {
                // null means the server did not say, which is distinct from an explicit false.
                if (it.has("continued")) it.optBoolean("continued") else null
            },
            clarificationUnavailable = j.optBoolean("clarification_unavailable", false),
            replyOptions = parseCompletedReplyOptions(j),
            cards = TurnCards.fromCompleted(j),
        )
    }

    // SSE 流式发送任务;onTool(name, phase, detail, durationMs) 展示步骤时间轴。
    // onToolResults(toolName, results):result 阶段的工具结果,为空时不回调。
    // onCards:task.completed 里的行动/摘要卡,为空时不回调。
    // onReplyOptions:task.completed 里的回复建议,为空时不回调。
    // session:可选的会话快照,首次请求、401 重试和刷新都用同一快照;为空时取当前会话。
    fun streamTask(
        conversationId: String,
        message: String,
        fileIds: List<String> = emptyList(),
        onStarted: (String) -> Unit,
        onText: (String) -> Unit,
        onReset: (String) -> Unit,
        // 插话已送达:followupId 来自 task.steer,clientId 可为空。
        onSteer: (followupId: String, clientId: String?) -> Unit,
        onTool: (name: String, phase: String, detail: String?, durationMs: Int?) -> Unit,
        onFinal: (content: String) -> Unit,
        // 完成态的用量快照。
        onUsage: (TurnUsage) -> Unit,
        onTitle: (String) -> Unit,
        onProcess: (ProcessSnapshot) -> Unit,
        onThinking: (ThinkingUpdate) -> Unit,
        onToolResults: (String, List<ToolResult>) -> Unit,
        onReplyOptions: (List<String>) -> Unit,
        onCards: (TurnCards) -> Unit,
        session: FollowupSession? = null,
    ) {
        // file_ids is sent only when files are attached.
        val body = JSONObject().put("conversation_id", conversationId).put("message", message)
        if (fileIds.isNotEmpty()) body.put("file_ids", JSONArray(fileIds)) // 本轮附带的文件
        // Derived from the shared client, whose read timeout is 30 s. Streaming gets 180 s, so a
        // gap of 180 s with no bytes fails the read.
        val stream = client.newBuilder().readTimeout(180, TimeUnit.SECONDS).build()
        // One snapshot covers the first request, the refresh and the single replay after a 401.
        val initialSession = session ?: captureRequestSession()
        var r = stream.newCall(
            buildSessionRequest(initialSession, "POST", "/api/tasks/stream", body, true, capsHeaders)
        ).execute()
        if (r.code == 401) { // access 过期 → 刷新后重放一次
            r.close()
            if (!refreshSession(initialSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            r = stream.newCall(
                buildSessionRequest(initialSession, "POST", "/api/tasks/stream", body, true, capsHeaders)
            ).execute()
        }
        r.use {
            // A non-2xx response is turned into an ApiError. It carries the draft id from
            // error.details when the server includes one.
            if (!it.isSuccessful) {
                val text = it.body?.string()
                val err = runCatching { JSONObject(text ?: "").optJSONObject("error") }.getOrNull()
                throw ApiError(
                    it.code, err?.str("code")?.ifEmpty { null } ?: "STREAM_FAILED",
                    err?.str("message")?.ifEmpty { null } ?: "请求失败(${it.code})",
                    draftId = err?.optJSONObject("details")?.strOrNull("draft_id"),
                )
            }
            val source = it.body?.source() ?: throw IOException("回复流为空")
            // This is told the completed task's status and, on [DONE], that the stream closed
            // properly.
            val streamCompletion = TaskStreamCompletion()
            // The last "event:" line stays in force for the data lines that follow it, until the
            // next "event:" line.
            var event = ""
            while (true) {
                // 流在 [DONE] 之前结束视为中途断开。
                val line = source.readUtf8Line()
                    ?: throw IOException("回复流在收口前断开")
                // Lines that are neither event nor data, such as blanks and comments, are ignored.
                when {
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        val data = line.removePrefix("data:").trim()
                        // The "[DONE]" marker is the only normal end. Reaching end of stream first
                        // throws IOException.
                        if (data == "[DONE]") { streamCompletion.done(); break }
                        // Data that is not JSON is skipped, and unknown event names fall through
                        // the when without effect.
                        val obj = runCatching { JSONObject(data) }.getOrNull() ?: continue
                        when (event) {
                            "task.started" -> obj.str("task_id")?.ifEmpty { null }?.let(onStarted)
                            "assistant.delta" -> obj.str("content")?.ifEmpty { null }?.let { content ->
                                if (obj.optBoolean("reset", false)) onReset(content) else onText(content)
                            }
                            "task.completed" -> {
                                // On completion, the final content, usage, conversation title,
                                // reply options and cards are each delivered only when present and
                                // non-empty.
                                val st = obj.optJSONObject("task")
                                streamCompletion.completed(st?.str("status"))
                                st?.optJSONObject("output")?.str("content")?.ifEmpty { null }?.let(onFinal)
                                obj.optJSONObject("task")?.let { t ->
                                    parseUsage(t.optJSONObject("usage"), t.optJSONObject("output"))?.let(onUsage)
                                }
                                obj.str("conversation_title")?.ifEmpty { null }?.let(onTitle)
                                parseCompletedReplyOptions(obj).takeIf { it.isNotEmpty() }?.let(onReplyOptions)
                                TurnCards.fromCompleted(obj).takeIf { !it.isEmpty }?.let(onCards)
                            }
                            "task.steer" -> {
                                // 只有 consumed 才算送达。
                                if (obj.str("state") == "consumed") {
                                    // Only a "consumed" steer state counts as delivered, and an
                                    // empty followup id produces no callback.
                                    obj.str("followup_id")?.ifEmpty { null }?.let { id ->
                                        onSteer(id, obj.strOrNull("client_id"))
                                    }
                                }
                            }
                            "task.tool" -> obj.str("name")?.ifEmpty { null }?.let { n ->
                                val phase = obj.str("phase")?.ifEmpty { null } ?: "start"
                                // duration_ms 缺失或为 null 时记为 null。
                                val duration = if (obj.isNull("duration_ms")) null else obj.optInt("duration_ms")
                                // A tool event without a phase counts as "start". A JSON null
                                // duration becomes null, while a missing key reads as 0 through
                                // optInt.
                                onTool(n, phase, obj.str("detail"), duration)
                                // For result phases, onToolResults is called only when at least
                                // one valid result parses.
                                if (phase == "result") parseToolResults(obj.opt("results")).takeIf { it.isNotEmpty() }
                                    ?.let { onToolResults(n, it) }
                            }
                            "task.timeline" -> parseProcess(obj)?.let(onProcess)
                            "task.thinking" -> parseThinking(obj)?.let(onThinking)
                            "task.failed" -> {
                                // task.failed throws with status 0. For TASK_STOPPED, the partial
                                // content with its stop suffix removed is passed along so the
                                // caller can keep it, and an empty text gives null.
                                val code = obj.str("code")?.ifEmpty { null } ?: "TASK_FAILED"
                                throw ApiError(
                                    0,
                                    code,
                                    obj.str("message")?.ifEmpty { null } ?: "任务失败",
                                    if (code == "TASK_STOPPED") obj.str("partial_content")?.let(::stripStoppedSuffix)?.ifEmpty { null } else null,
                                    draftId = obj.strOrNull("draft_id"),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /** 合规披露:模型列表、声明与备案号。 */
    data class AiDisclosure(
        val models: List<DisclosedModel>,
        val statement: String?,
        val icpNumber: String?,
    )


    /**
     * enabled comes from a field that defaults to false, and pausedReason is null unless the
     * server gives one.
     */
    data class BrainOverview(
        val enabled: Boolean,
        val pages: List<BrainPage>,
        val pausedReason: String?,
    )

    /**
     * filingNumber 可空。
     */
    data class DisclosedModel(val vendor: String, val model: String, val usage: String, val filingNumber: String?)

    /**
     * Both the call and TTS catalogs use this type. name falls back to the id when the server
     * leaves it empty.
     */
    data class CallVoice(val id: String, val name: String, val gender: String, val description: String)

    /**
     * currentVoice is null when the server reports none. stepConsentRequired defaults to false.
     */
    data class CallVoiceCatalog(
        val voices: List<CallVoice>,
        val defaultVoice: String,
        val currentVoice: String?,
        val engine: String,
        val stepConsentRequired: Boolean,
    )

    /**
     * title is never empty after parsing, because it falls back to a default. lastAt may come from
     * "updated_at".
     */
    data class Conversation(
        val id: String,
        val title: String,
        val lastAt: String?,
        val pinned: Boolean = false,
        val sourceType: String? = null,
    )

    /**
     * sourceCount reads as 0 when missing. title falls back to a placeholder.
     */
    data class BrainPage(
        val id: String,
        val type: String,
        val title: String,
        val summary: String,
        val sourceCount: Int,
        val updatedAt: String,
    )

    /**
     * Holds one of the four states accepted by parseDeliveryReceipt. The text spells out, per
     * state, what is and is not known about delivery, and unknown states share the last message.
     */
    data class DeliveryReceipt(val state: String) {
        val text: String
            get() =
                when (state) {
                    "accepted" -> "微信文字接口已返回成功，设备是否收到未知；附件未检查。"
                    "rejected" -> "微信文字接口已拒收；附件未检查。"
                    "sending" -> "微信文字发送中或结果待确认；附件未检查。"
                    else -> "微信文字发送结果待确认，请在微信核对；附件未检查。"
                }
    }

    /**
     * state falls back to the wire field "status". queueRank and the supplement fields are null
     * when the server omits them.
     */
    data class Followup(
        val id: String,
        val clientId: String,
        val conversationId: String,
        val afterTaskId: String,
        val taskId: String?,
        val message: String,
        val fileIds: List<String>,
        val state: String,
        val supplementMode: String? = null,
        val supplementLabel: String? = null,
        val queueRank: Int? = null,
        val steerReturned: Boolean = false,
        val updatedAt: String? = null,
    )

    /**
     * version and activeTaskId may be null. steerReady is true only for a JSON true.
     */
    data class FollowupQueue(val version: Int?, val activeTaskId: String?, val steerReady: Boolean)

    /**
     * queue is null when the response has no "queue" object.
     */
    data class FollowupList(val items: List<Followup>, val queue: FollowupQueue?)

    /** 邮件附件：文件名、类型与大小 */
    data class MailAttachment(val filename: String, val contentType: String?, val size: Int?)

    /** 邮件联系人 */
    data class MailContact(val id: String, val name: String, val address: String)

    /**
     * name is null when the server has none. filled reads as false when missing.
     */
    data class Identity(val name: String?, val filled: Boolean)

    /**
     * text falls back to htmlToPlain of the HTML body. subject falls back to a placeholder.
     */
    data class MailDetail(
        val uid: Int,
        val subject: String,
        val from: String,
        val to: String,
        val date: String,
        val text: String,
        val attachments: List<MailAttachment>,
    )

    /**
     * seen reads as false and uid as 0 when missing.
     */
    data class MailItem(
        val uid: Int,
        val from: String,
        val to: String,
        val subject: String,
        val date: String,
        val seen: Boolean,
    )

    /**
     * truncated reports whether the server cut the translation short.
     */
    data class MailTranslation(
        val subject: String,
        val text: String,
        val truncated: Boolean,
    )

    /**
     * enabled defaults to true when the server omits it.
     */
    data class MailboxInfo(
        val address: String?,
        val enabled: Boolean,
    )

    /**
     * account is the phone number, or the email when the phone is empty. The other fields may be
     * null.
     */
    data class Me(
        val account: String?,
        val aiConsentVersion: String? = null,
        val wechatBindingNotice: WeChatBindingNotice? = null,
        val userId: String? = null,
    )

    /**
     * stopped messages have their stop suffix removed from content and carry no reply options.
     * Attachments appear only on user messages and cards only on assistant messages.
     */
    data class Message(
        val role: String,
        val content: String,
        val id: String = "",
        val taskId: String? = null,
        val createdAt: String? = null,
        val attachments: List<MsgAttachment> = emptyList(),
        val usage: TurnUsage? = null,
        val stopped: Boolean = false,
        // 空列表 = 没有可选的回复选项
        val replyOptions: List<String> = emptyList(),
        val sourceType: String? = null,
        val cards: TurnCards = TurnCards(),
    )

    /**
     * Built only when skill_key is non-empty. name falls back to the key.
     */
    data class OptionalSkill(val key: String, val name: String, val description: String, val enabled: Boolean)
    /** One device of the account. [revokedAt] and [lastUsedAt] may be absent. */
    data class MyDevice(
        val id: String,
        val name: String,
        val createdAt: String,
        val revokedAt: String?,
        val lastUsedAt: String?,
    )
    /** A page of chat messages of one conversation. [nextCursor] is null
     *  when there is no further page. */
    data class MessagePage(
        val items: List<Message>,
        val nextCursor: String?,
        val conversationId: String,
    )

    /** A music-stream ticket: the stream [path], its [ownerToken] and [generation]. */
    data class MusicTicket(val path: String, val ownerToken: String, val generation: Int)

    /**
     * credits is 0.0 when the wallet omits it. The daily counters default to 0.
     */
    data class Plan(
        val planName: String?,
        val status: String?,
        val endsAt: String?,
        val credits: Double,
        val planId: String? = null,
        val cycleEndsAt: String? = null,
        val clawhubDailyUsed: Int = 0,
        val clawhubDailyQuota: Int = 0,
    )

    /** One plan of the plan catalog. */
    data class PlanCatalogItem(
        val id: String,
        val name: String,
        val monthlyQuota: Double?,
        val maxConcurrency: Int?,
        val features: List<String>,
    )

    /**
     * detail holds the item's "detail" field. results is non-empty only for tool items in the
     * result phase.
     */
    data class ProcessItem(
        val kind: String,
        val text: String,
        val name: String,
        val phase: String,
        val detail: String,
        val durationMs: Int?,
        val truncated: Boolean = false,
        val results: List<ToolResult> = emptyList()
    )

    /**
     * Built only from version 1 timelines. orderComplete defaults to true.
     */
    data class ProcessSnapshot(
        val revision: Int,
        val items: List<ProcessItem>,
        val truncated: Boolean,
        val orderComplete: Boolean,
        val thinkingTruncated: Boolean = false
    )


    /**
     * id falls back to "r" plus the row index. enabled defaults to true and oneShot to false.
     */
    data class Reminder(
        val id: String,
        val name: String,
        val scheduleText: String,
        val content: String,
        val delivery: String,
        val nextRunAt: String?,
        val enabled: Boolean,
        val lastStatus: String?,
        val lastError: String? = null,
        val oneShot: Boolean = false,
        val scheduleExpr: String? = null
    )

    /**
     * sizeBytes is null unless positive. name is never empty after parsing.
     */
    data class RemoteFile(
        val id: String,
        val name: String,
        val sizeBytes: Long?,
        val createdAt: String?,
        val mimeType: String?,
        val category: String? = null,
        val thumbnailPath: String? = null
    )

    /**
     * Skill rows without a key never get here. name falls back to the key.
     */
    data class Skill(val key: String, val name: String, val description: String, val category: String = "")
    data class Skills(val bundled: List<Skill>, val optional: List<OptionalSkill>)
    /**
     * durationMs is null when missing or unparsable. startedAt may be null.
     */
    data class TaskToolCall(val tool: String, val startedAt: String?, val durationMs: Int?)
    /**
     * errorCode is TASK_STOPPED when the presentation says the task stopped. Otherwise it is the
     * first error code found in the response.
     */
    data class TaskStatus(
        val status: String,
        val content: String?,
        val usage: TurnUsage?,
        val toolCalls: List<TaskToolCall>,
        val errorCode: String? = null,
        val process: ProcessSnapshot? = null,
        val deliveryReceipt: DeliveryReceipt? = null,
        val logicalWorkState: String? = null,
        val logicalQuestionId: String? = null,
        val logicalContinued: Boolean? = null,
        val clarificationUnavailable: Boolean = false,
        val replyOptions: List<String> = emptyList(),
        val cards: TurnCards = TurnCards(),
    ) {
        // True only when the task failed with the stop code. A stop on any other status does not
        // count.
        val stopped: Boolean
            get() = status == "failed" && errorCode == "TASK_STOPPED"
    }
    /**
     * Parsing guarantees an http(s) URL of at most 2048 characters and a non-empty domain.
     */
    data class ToolResult(val title: String, val url: String, val domain: String)
    /**
     * block is non-negative. Both durations are clamped to zero or more.
     */
    data class ThinkingUpdate(
        val block: Int,
        val text: String,
        val reset: Boolean,
        val durationMs: Long,
        val thinkingMs: Long,
        val done: Boolean,
        val truncated: Boolean,
    )

    /**
     * name falls back to the cleaned local file name. sizeBytes is null unless positive.
     */
    data class UploadedFile(val id: String, val name: String, val sizeBytes: Long?)


    /**
     * id is synthesized when the server omits one. The token counts are null when absent.
     */
    data class UsageItem(
        val id: String,
        val createdAt: String,
        val requestText: String,
        val inputTokens: Int?,
        val outputTokens: Int?,
        val totalTokens: Int?,
        val modelDisplayName: String?,
        val requestKind: String?,
        val replyExcerpt: String?,
    )

    /**
     * nextBefore is the cursor for the next call to usageRequests and is null when the server
     * gives none.
     */
    data class UsagePage(val items: List<UsageItem>, val nextBefore: String?, val summary: UsageSummary?)

    /**
     * All counts default to 0 when the summary omits them.
     */
    data class UsageSummary(val requests: Int, val inputTokens: Long, val outputTokens: Long, val totalTokens: Long)

    /**
     * Built only when both times are present.
     */
    data class WeChatBindingNotice(val boundAt: String, val noticeUntil: String)
}
