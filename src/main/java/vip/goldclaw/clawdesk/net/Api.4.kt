package vip.goldclaw.clawdesk.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.Prefs

object Api {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Shared with Prefs so session checks and the Prefs writes they guard are atomic with respect
     * to a session refresh.
     */
    private val refreshLock = Prefs.sessionLock
    private const val MAX_PREVIEW_BYTES = 720_044

    /** 请求发起时所在的会话(baseUrl + revision),用于判断会话是否已切换。 */
    class FollowupSession(internal val baseUrl: String, internal val revision: Long)

    /** 试听音色:返回经校验的 WAV 字节;401 时续会话后重试一次。 */
    fun callVoicePreview(id: String): ByteArray {
        /**
         * Captured once so the refresh and the retry both target the session the call started in.
         */
        val expected = captureRequestSession()
        val preview = client.newBuilder()
            .callTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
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
                        val n = stream.read(chunk, 0, minOf(chunk.size, MAX_PREVIEW_BYTES + 1 - out.size()))
                        if (n < 0) break; out.write(chunk, 0, n)
                    }
                    out.toByteArray()
                } ?: throw ApiError(502, "INVALID_AUDIO", "试听音频无效")
                // 44 bytes is the size of a canonical WAV header, so anything shorter can't be a
                // usable file. Bytes 0–3 must read "RIFF" and bytes 8–11 "WAVE", as the RIFF
                // container requires. A body that reached MAX_PREVIEW_BYTES + 1 bytes is rejected
                // here.
                if (audio.size !in 44..MAX_PREVIEW_BYTES || audio.copyOf(4).decodeToString() != "RIFF" ||
                    audio.copyOfRange(8, 12).decodeToString() != "WAVE") {
                    throw ApiError(502, "INVALID_AUDIO", "试听音频无效")
                }
                return audio
            }
            if (!refreshSession(expected)) throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
        }
        /**
         * Only here because the compiler can't see that repeat always ends in a return or a throw.
         */
        throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
    }

    fun callVoices(): CallVoiceCatalog {
        val o = request("GET", "/api/voice/voices")
        val a = o.optJSONArray("voices") ?: JSONArray()
        val list = (0 until a.length()).mapNotNull { i ->
            val v = a.optJSONObject(i) ?: return@mapNotNull null
            // Entries without an id are dropped, and a missing name falls back to the id.
            val id = str(v, "id"); if (id.isEmpty()) return@mapNotNull null
            CallVoice(id, str(v, "name").ifEmpty { id }, str(v, "gender"), str(v, "description"))
        }
        return CallVoiceCatalog(list, str(o, "default_voice"),
            strOrNull(o, "current_voice"), str(o, "engine"), o.optBoolean("step_consent_required", false))
    }

    /** 保存通话音色偏好(POST voice_id)。 */
    fun saveCallVoice(id: String, expected: FollowupSession? = null) {
        request("POST", "/api/voice/preferences", JSONObject().put("voice_id", id), session = expected)
    }

    /**
     * 聊天 TTS 音色目录(GET /api/tts/voices)。复用 CallVoice 形状,
     * 附 default_voice。仅清单不保存。
     */
    fun ttsVoices(): Pair<List<CallVoice>, String> {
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

    fun revokeAiConsent() { request("DELETE", "/api/account/ai-consent") }
    fun requestAccountDeletionCode() { request("POST", "/api/account/deletion/code", timeout = 20) }
    fun deleteAccount(code: String) { request("POST", "/api/account/deletion",
        JSONObject().put("code", code), timeout = 60) }

    /** 上传头像(PUT 覆盖)。401 时续会话后重放一次。 */
    fun uploadAvatar(jpeg: ByteArray, expected: FollowupSession? = null) {
        val expectedSession = expected ?: captureRequestSession()
        val resp = client.newCall(buildAvatarRequest(jpeg, expectedSession)).execute()
        val finalResp = if (resp.code == 401) {
            // Closed before the retry so the first connection is released.
            resp.close()
            if (!refreshSession(expectedSession)) {
                throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            }
            client.newCall(buildAvatarRequest(jpeg, expectedSession)).execute()
        } else resp
        finalResp.use { r ->
            if (!r.isSuccessful) throw ApiError(r.code, "AVATAR_UPLOAD_FAILED", "头像上传失败(${r.code})")
        }
    }

    private fun buildAvatarRequest(bytes: ByteArray, session: FollowupSession): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        return buildSessionBodyRequest(session, "PUT", "/api/me/avatar", body)
    }

    /** fetchAvatar 的三态结果:新字节 / 304 无变化 / 头像已移除。 */
    sealed class AvatarFetch {
        class Found(val bytes: ByteArray) : AvatarFetch()
        object Unchanged : AvatarFetch()
        object Absent : AvatarFetch()
    }

    /**
     * 取头像(已鉴权;带 If-None-Match → 200 新字节 / 304 无变化)。404 = 头像已移除。
     * 401 续会话重放一次。
     */
    fun fetchAvatar(expected: FollowupSession? = null): AvatarFetch {
        val expectedSession = expected ?: captureRequestSession()
        val fetchClient = client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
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
                    // The ETag is stored only if the session is still the one the request was
                    // built for. This keeps a tag from another account or revision out of Prefs.
                    r.header("ETag")?.takeIf { it.isNotEmpty() }?.let { tag ->
                        synchronized(refreshLock) {
                            if (sessionMatchesLocked(expectedSession)) Prefs.avatarEtag = tag
                        }
                    }
                    // A 200 with no body becomes an empty Found, not Absent.
                    AvatarFetch.Found(r.body?.bytes() ?: ByteArray(0))
                }
                r.code == 304 -> AvatarFetch.Unchanged
                r.code == 404 -> AvatarFetch.Absent
                else -> throw ApiError(r.code, "AVATAR_FETCH_FAILED", "头像获取失败(${r.code})")
            }
        }
    }

    private fun buildAvatarFetchRequest(session: FollowupSession): Request {
        val rb = buildSessionRequest(session, "GET", "/api/me/avatar", null).newBuilder()
        // With no stored ETag the header is omitted, so the server can't answer 304.
        Prefs.avatarEtag?.let { rb.header("If-None-Match", it) }
        return rb.build()
    }

    fun deleteAvatar(expected: FollowupSession? = null) {
        val expectedSession = expected ?: captureRequestSession()
        request("DELETE", "/api/me/avatar", session = expectedSession)
        synchronized(refreshLock) {
            // Runs only after the DELETE request returns, so the next fetch won't send a tag for
            // an avatar that no longer exists.
            if (sessionMatchesLocked(expectedSession)) Prefs.avatarEtag = null
        }
    }

    /** 仅在同一会话 revision 且已登录时提交头像缓存。 */
    fun saveAvatarCache(session: FollowupSession, bytes: ByteArray?): Boolean {
        synchronized(refreshLock) {
            // Also refuses when logged out. runCatching turns file write or delete failures into
            // false instead of throwing.
            if (!sessionMatchesLocked(session) || Prefs.token.isNullOrEmpty()) return false
            return runCatching {
                if (bytes == null) Prefs.avatarFile.delete()
                else Prefs.avatarFile.writeBytes(bytes)
            }.isSuccess
        }
    }

    /** 登记备案的 AI 模型(公开接口 GET /api/public/ai-models)。 */
    fun aiDisclosure(): AiDisclosure {
        val o = request("GET", "/api/public/ai-models", timeout = 12)
        val a = o.optJSONArray("models") ?: JSONArray()
        val models = (0 until a.length()).mapNotNull { i ->
            val m = a.optJSONObject(i) ?: return@mapNotNull null
            // Models with an empty model name are dropped.
            DisclosedModel(str(m, "vendor"), str(m, "model"), str(m, "usage"),
                strOrNull(m, "filing_number")).takeIf { it.model.isNotEmpty() }
        }
        return AiDisclosure(models, strOrNull(o, "statement"),
            o.optJSONObject("platform")?.let { strOrNull(it, "icp_number") })
    }

    private fun optDoubleField(o: JSONObject, key: String): Double? {
        if (!o.has(key) || o.isNull(key)) return null
        // optDouble gives NaN when the value can't be read as a number. The string form is then
        // parsed, and null is returned if that also fails.
        return o.optDouble(key).takeUnless { it.isNaN() } ?: str(o, key).toDoubleOrNull()
    }

    /**
     * Truncates toward zero, so 12.9 becomes 12. Values outside the Int range saturate at
     * Int.MIN_VALUE or Int.MAX_VALUE.
     */
    private fun optIntField(o: JSONObject, key: String): Int? = optDoubleField(o, key)?.toInt()

    /** 用量明细(GET /api/wallet/usage-requests);before 为上一页的 next_before 游标。 */
    fun usageRequests(range: String, before: String? = null): UsagePage {
        var url = "/api/wallet/usage-requests?range=$range&limit=50"
        if (before != null) url += "&before=" + java.net.URLEncoder.encode(before, "UTF-8")
        val o = request("GET", url, timeout = 20)
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).mapNotNull { i ->
            val x = a.optJSONObject(i) ?: return@mapNotNull null
            // The fallback key uses the row's position within this page, so it is unique only
            // inside one page.
            val pk = str(x, "id").ifEmpty { "row-$i-${str(x, "created_at")}" }
            UsageItem(pk, str(x, "created_at"), str(x, "request_text"),
                optIntField(x, "input_tokens"),
                optIntField(x, "output_tokens"),
                optIntField(x, "total_tokens"),
                strOrNull(x, "model_display_name"), strOrNull(x, "request_kind"),
                strOrNull(x, "reply_excerpt"))
        }
        val s = o.optJSONObject("summary")
        // Missing summary fields count as zero. Token totals are kept as Long so large sums aren't
        // cut to Int.
        val summary = if (s == null) null else UsageSummary(
            optIntField(s, "requests") ?: 0,
            (optDoubleField(s, "input_tokens") ?: 0.0).toLong(),
            (optDoubleField(s, "output_tokens") ?: 0.0).toLong(),
            (optDoubleField(s, "total_tokens") ?: 0.0).toLong())
        return UsagePage(items, strOrNull(o, "next_before"), summary)
    }

}
