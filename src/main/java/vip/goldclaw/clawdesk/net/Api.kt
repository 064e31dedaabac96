package vip.goldclaw.clawdesk.net

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.music.MusicPlaybackService

object Api {

    // 刷新 token 的串行化使用 Prefs.sessionLock；此处保留别名提高代码可读性
    private val refreshLock = Prefs.sessionLock
    private var refreshing = false

    // 请求发出时捕获的服务地址与会话版本，用于判断会话是否已切换。
    class FollowupSession internal constructor(
        internal val baseUrl: String,
        internal val revision: Long,
    )

    fun downloadMusic(id: String, file: File) {
        val token = Prefs.token
        val generation = MusicPlaybackService.generation
        downloadPath("/api/music/tasks/$id/audio", file)
        if (Prefs.token != token || generation != MusicPlaybackService.generation) {
            file.delete()
            throw ApiError(409, "MUSIC_SESSION_CHANGED", "登录状态已更新")
        }
    }

    fun uploadMusicReference(
        context: Context,
        uri: android.net.Uri,
        session: FollowupSession? = null,
    ): JSONObject {
        val s = session ?: captureRequestSession()
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (out.size() + read > 20 * 1024 * 1024) throw ApiError(400, "MUSIC_REFERENCE_LIMIT", "参考音频需小于20MB")
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        } ?: throw ApiError(400, "MUSIC_REFERENCE", "音频无法读取")
        if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) throw ApiError(400, "MUSIC_REFERENCE_LIMIT", "参考音频需小于20MB")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "reference.audio", bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        fun send(): Response =
            client.newBuilder().callTimeout(60, TimeUnit.SECONDS).build()
                .newCall(buildSessionBodyRequest(s, "POST", "/api/music/references", body)).execute()
        var response = send()
        if (response.code == 401) {
            response.close()
            if (!refreshSession(s)) throw ApiError(401, "UNAUTHORIZED", "")
            response = send()
        }
        return response.use { resp ->
            val j = JSONObject(resp.body?.string().orEmpty())
            if (!j.optBoolean("success")) throw ApiError(resp.code, j.optJSONObject("error")?.optString("code") ?: "MUSIC_UPLOAD", j.optJSONObject("error")?.optString("message") ?: "音频上传失败")
            j.getJSONObject("data")
        }
    }

    fun isLoggedIn(): Boolean = !Prefs.token.isNullOrEmpty()

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val HTML_TAG = Regex("")
    private val HTML_BLOCK = Regex("")
    private val SRC_MARKER = Regex("\\[src:[^\\]]*]")
    const val STEER_CAPS = "steer"
    const val CARD_CAPS = "action-cards,summary-cards,live-pages"
    const val QUEUE_CARD_CAPS = "queue-cards"
    const val CLIENT_CAPS = "$STEER_CAPS,thinking,reply-options,$CARD_CAPS"
    const val REPLY_OPTIONS_CAPS = "reply-options"
    const val TASK_STOPPED = "TASK_STOPPED"
    const val TASK_STOPPED_CONTENT_SUFFIX = ""
    const val TASK_STOPPED_SOURCE_MESSAGE_ID = "clawdesk:task-stopped"

    private val capsHeaders = mapOf("X-Clawdesk-Caps" to CLIENT_CAPS)
    private fun url(path: String): String = Prefs.baseUrl.trimEnd(*charArrayOf()) + path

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
        val builder = Request.Builder()
            .url(base.trimEnd(*charArrayOf()) + path)
            .clawdeskClientHeaders()
        for ((name, value) in extraHeaders) builder.header(name, value)
        builder.header("x-clawdesk-ai-consent-version", "")
        if (accessToken != null) {
            builder.header("authorization", "Bearer $accessToken")
        }
        if (stream) builder.header("accept", "text/event-stream")

        when (method) {
            "GET" -> builder.get()
            "DELETE" -> if (body == null) builder.delete() else builder.delete(body.toString().toRequestBody(JSON))
            else -> builder.method(method, (body ?: JSONObject()).toString().toRequestBody(JSON))
        }
        return builder.build()
    }

    fun captureRequestSession(): FollowupSession = synchronized(refreshLock) {
        FollowupSession(Prefs.baseUrl, Prefs.sessionRevision)
    }

    fun captureFollowupSession(): FollowupSession? = synchronized(refreshLock) {
        if (Prefs.token.isNullOrEmpty()) null
        else FollowupSession(Prefs.baseUrl, Prefs.sessionRevision)
    }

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
        if (!sessionMatchesLocked(expected)) throw ApiError(409, "SESSION_CHANGED", "")
        buildRequest(method, path, body, stream,
            base = expected.baseUrl, accessToken = Prefs.token, extraHeaders = extraHeaders)
    }

    fun isSessionCurrent(expected: FollowupSession): Boolean = synchronized(refreshLock) {
        sessionMatchesLocked(expected) && !Prefs.token.isNullOrEmpty()
    }

    fun sessionWebSocketRequest(expected: FollowupSession, path: String): Request =
        synchronized(refreshLock) {
            if (!sessionMatchesLocked(expected) || Prefs.token.isNullOrEmpty()) {
                throw ApiError(409, "SESSION_CHANGED", "")
            }
            Request.Builder()
                .url(expected.baseUrl.trimEnd(*charArrayOf()).replaceFirst("http", "") + path)
                .clawdeskClientHeaders()
                .header("authorization", "Bearer ${Prefs.token}")
                .build()
        }

    private fun buildSessionBodyRequest(
        expected: FollowupSession,
        method: String,
        path: String,
        body: okhttp3.RequestBody,
    ): Request = synchronized(refreshLock) {
        if (!sessionMatchesLocked(expected)) throw ApiError(409, "SESSION_CHANGED", "")
        Request.Builder()
            .url(expected.baseUrl.trimEnd(*charArrayOf()) + path)
            .clawdeskClientHeaders()
            .method(method, body)
            .apply { Prefs.token?.let { header("authorization", "Bearer $it") } }
            .build()
    }

    fun musicPlaybackTicket(id: String): MusicTicket {
        val token = Prefs.token; val generation = MusicPlaybackService.generation
        val data = request("POST", "/api/music/tasks/$id/playback-ticket", timeout = 20)
        if (Prefs.token != token || token.isNullOrEmpty() || generation != MusicPlaybackService.generation)
            throw ApiError(409, "MUSIC_SESSION_CHANGED", "")
        return MusicTicket(data.getString("path"), token, generation)
    }
}
