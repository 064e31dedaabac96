package vip.goldclaw.clawdesk.net

import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import vip.goldclaw.clawdesk.Prefs

object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 默认 HTTP 客户端；读超时不限。 */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val refreshLock: Any = Prefs.sessionLock

    private var refreshing = false

    /** 请求发起时的会话快照：鉴权 base 与会话版本。 */
    class FollowupSession(internal val baseUrl: String, internal val revision: Long)

    /** 刷新一次 access token；返回是否拿到可用 token。已有刷新进行时等待其结束。 */
    private fun refreshSession(expected: FollowupSession): Boolean {
        val rt = synchronized(refreshLock) {
            if (!sessionMatchesLocked(expected)) return false
            if (refreshing) {
                while (refreshing && sessionMatchesLocked(expected)) {
                    (refreshLock as Object).wait(200)
                }
                return sessionMatchesLocked(expected) && !Prefs.token.isNullOrEmpty()
            }
            val value = Prefs.refreshToken ?: return false
            refreshing = true
            value
        }
        return try {
            val req = Request.Builder()
                .url(expected.baseUrl.trimEnd(*charArrayOf()) + "/api/auth/refresh")
                .post(JSONObject().put("refresh_token", rt).toString().toRequestBody(JSON))
                .build()
            val http = client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
            http.newCall(req).execute().use { r ->
                val body = r.body?.string()
                val obj = runCatching { JSONObject(body ?: "") }.getOrNull()
                val data = obj?.optJSONObject("data")
                synchronized(refreshLock) {
                    if (!sessionMatchesLocked(expected) || Prefs.refreshToken != rt) return@use false
                    if (obj == null || !obj.optBoolean("success") || data == null) {
                        // refresh 明确被拒（400/401）才清掉 refresh token；其它失败保留
                        if (r.code == 400 || r.code == 401) Prefs.refreshToken = null
                        return@use false
                    }
                    Prefs.token = data.strOrNull("access_token")
                    val nrt = data.str("refresh_token")
                    Prefs.refreshToken = nrt.ifEmpty { Prefs.refreshToken }
                    true
                }
            }
        } catch (e: Exception) {
            false
        } finally {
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
        val http = if (timeoutSeconds != null)
            client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        else client
        val requestSession = session ?: captureRequestSession()
        fun call(): Pair<Int, String> {
            val r = http.newCall(buildSessionRequest(requestSession, method, path, body, extraHeaders = extraHeaders)).execute()
            val text = r.body?.string() ?: ""; val code = r.code; r.close()
            return code to text
        }
        var (code, text) = call()
        // 401：静默刷新并重放一次
        if (code == 401 && refreshSession(requestSession)) {
            val retried = call(); code = retried.first; text = retried.second
        }
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw ApiError(code, "BAD_RESPONSE", "响应无法解析($code)")
        if (json.optBoolean("success")) return json.optJSONObject("data") ?: JSONObject()
        val err = json.optJSONObject("error")
        throw ApiError(
            code,
            err?.str("code").orEmpty().ifEmpty { "REQUEST_FAILED" },
            err?.str("message").orEmpty().ifEmpty { "$code)" },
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
        body: () -> RequestBody,
        timeoutSeconds: Long,
        explicitToken: String? = null,
        explicitBase: String? = null
    ): RawResponse {
        val http = client.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        // 显式 token：不用会话快照，也不在 401 时改登录态。
        if (explicitToken != null) {
            val base = explicitBase ?: Prefs.baseUrl
            return rawRequestSend(http, rawRequestBuild(path, method, body, base, explicitToken))
        }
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
        body: () -> RequestBody,
        base: String,
        token: String?
    ): Request {
        val builder = clawdeskClientHeaders(Request.Builder().url(base.trimEnd(*charArrayOf()) + path))
            .header("x-clawdesk-ai-consent-version", "")
        if (!token.isNullOrEmpty()) builder.header("authorization", "Bearer $token")
        return builder.method(method, body()).build()
    }

    private fun rawRequestSend(http: OkHttpClient, request: Request): RawResponse =
        http.newCall(request).execute().use { RawResponse(it.code, it.body?.string() ?: "") }

    /** 持锁重验会话并以当前 token 构造请求。 */
    private fun rawRequestCurrent(
        session: FollowupSession,
        path: String,
        method: String,
        body: () -> RequestBody
    ): Request = synchronized(refreshLock) {
        if (!sessionMatchesLocked(session)) throw ApiError(409, "SESSION_CHANGED", "")
        rawRequestBuild(path, method, body, session.baseUrl, Prefs.token)
    }

    class RawResponse(val status: Int, val text: String)

    // ─────────────────── 设备管理（/api/settings/devices） ───────────────────

    class IssuedDevice(val device: MyDevice, val token: String)

    private fun device(o: JSONObject) = MyDevice(
        o.str(""), o.str("name"), o.str("created_at"),
        o.strOrNull("revoked_at"), o.strOrNull("last_used_at")
    )

    fun myDevices(): List<MyDevice> =
        request("GET", "/api/settings/devices", timeoutSeconds = 12)
            .getJSONArray("devices").let { a -> List(a.length()) { device(a.getJSONObject(it)) } }

    fun issueDevice(name: String, replacing: String?): IssuedDevice {
        val body = JSONObject().put("name", name)
        if (replacing != null) body.put("replaces_device_id", replacing)
        val d = request("POST", "/api/settings/devices", body, timeoutSeconds = 15)
        return IssuedDevice(device(d.getJSONObject("device")), d.getString("token"))
    }

    fun revokeDevice(id: String) {
        request("POST", "/api/settings/devices/${encodePathSegment(id)}/revoke",
            JSONObject(), timeoutSeconds = 12)
    }

    // ─────────────────── 短信验证码登录（/sms/send-code、/sms/login） ───────────────────

    fun sendSmsCode(phone: String, scene: String) {
        request("POST", "/api/auth/sms/send-code",
            JSONObject().put("phone", phone).put("scene", scene))
    }

    /** 登录/注册成功后写入会话凭据。 */
    private fun applyLogin(data: JSONObject, session: FollowupSession): Unit = synchronized(refreshLock) {
        if (!sessionMatchesLocked(session)) {
            throw ApiError(409, "SESSION_CHANGED", "")
        }
        Prefs.sessionRevision += 1
        Prefs.clearBootCache()
        Prefs.taskNotificationSession = UUID.randomUUID().toString()
        Prefs.token = data.strOrNull("access_token")
        data.str("refresh_token").takeIf(String::isNotEmpty)?.let { Prefs.refreshToken = it }
        data.optJSONObject("user")?.let { user ->
            Prefs.account = user.str("phone").ifEmpty { user.strOrNull("email") }
        }
    }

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

}
