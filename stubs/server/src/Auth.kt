/*
 * Stand-in for the product's backend (the agent/model is not rebuilt): sign-in and account routes.
 * SMS codes are random 6-digit codes stored per phone+scene, printed to the server's output and readable
 * in-process through StubServer.lastCode(phone). Login needs a registered phone, register an unused one.
 * QR login: a computer opens a session (`POST /api/auth/qr/start`, public), the app scans/confirms/cancels it.
 */
package vip.goldclaw.clawdesk.stubserver

import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import java.security.MessageDigest

/** The consent version the client sends (AiConsent.version). */
const val AI_CONSENT_VERSION = "2026-10-10"

private val PHONE = Regex("^1\\d{10}$")

internal fun StubServer.userJson(u: User): JSONObject = JSONObject().put("id", u.id).put("phone", u.phone)
    .put("ai_consent_version", u.aiConsentVersion ?: JSONObject.NULL)

/** Reads the first file part of a multipart body: (filename, content type, bytes). */
internal fun multipartFile(req: Req, field: String = "file"): Triple<String, String, ByteArray>? {
    val ct = req.header("content-type") ?: return null
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1) ?: return null
    MultipartReader(Buffer().write(req.body), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: return null
            val cd = part.headers["Content-Disposition"] ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
            val bytes = part.body.readByteArray()
            if (name == field) return Triple(filename ?: field, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
        }
    }
}

/** The text fields of a multipart body. */
internal fun multipartFields(req: Req): Map<String, String> {
    val ct = req.header("content-type") ?: return emptyMap()
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1) ?: return emptyMap()
    val out = HashMap<String, String>()
    MultipartReader(Buffer().write(req.body), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val cd = part.headers["Content-Disposition"] ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
            if (!cd.contains("filename=")) out[name] = part.body.readUtf8() else part.body.readByteArray()
        }
    }
    return out
}

internal fun StubServer.authRoutes() {
    on("POST", "/api/auth/sms/send-code", auth = false) { req ->
        val phone = req.need("phone"); val scene = req.str("scene").ifEmpty { "login" }
        if (!PHONE.matches(phone)) throw ApiFail(400, "INVALID_PHONE", "手机号格式不对")
        if (scene == "login" && phone !in usersByPhone) throw ApiFail(404, "PHONE_NOT_REGISTERED", "该手机号尚未注册")
        if (scene == "register" && phone in usersByPhone) throw ApiFail(409, "PHONE_ALREADY_REGISTERED", "该手机号已注册")
        val code = code6()
        rememberCode(phone, scene, code)
        println("[stub-server] SMS code for $phone ($scene): $code")
        // The code is reported as lasting a fixed 300 seconds, but checkCode reads no time. A
        // stored code stays usable until a correct check removes it.
        JSONObject().put("expires_in", 300)
    }

    fun checkCode(phone: String, scene: String, code: String) {
        if (code.isEmpty() || smsCodes["$phone|$scene"] != code) throw ApiFail(400, "INVALID_CODE", "验证码错误或已过期")
        smsCodes.remove("$phone|$scene")
    }

    on("POST", "/api/auth/sms/login", auth = false) { req ->
        val phone = req.need("phone")
        val u = usersByPhone[phone] ?: throw ApiFail(404, "PHONE_NOT_REGISTERED", "该手机号尚未注册")
        checkCode(phone, "login", req.str("code"))
        issueTokens(u).put("user", userJson(u))
    }

    on("POST", "/api/auth/sms/register", auth = false) { req ->
        val phone = req.need("phone")
        if (phone in usersByPhone) throw ApiFail(409, "PHONE_ALREADY_REGISTERED", "该手机号已注册")
        checkCode(phone, "register", req.str("code"))
        val u = User(nid("u"), phone)
        req.str("referral_code").takeIf { it.isNotEmpty() }?.let { u.extra["referral_code"] = it }
        usersByPhone[phone] = u
        issueTokens(u).put("user", userJson(u))
    }

    on("POST", "/api/auth/refresh", auth = false) { req ->
        val rt = req.str("refresh_token")
        val u = refreshTokens.remove(rt) ?: throw ApiFail(401, "REFRESH_TOKEN_INVALID", "请重新登录")
        issueTokens(u)
    }

    on("POST", "/api/auth/logout", auth = false) { req ->
        refreshTokens.remove(req.str("refresh_token"))
        req.header("authorization")?.removePrefix("Bearer ")?.trim()?.let { accessTokens.remove(it) }
        null
    }

    // QR login. The computer side opens a session; the app scans, confirms or cancels it.
    val qr = HashMap<String, JSONObject>()
    on("POST", "/api/auth/qr/start", auth = false) { req ->
        val id = StubServer.randomHex(16); val code = StubServer.randomHex(16)
        val s = JSONObject().put("id", id).put("code", code).put("status", "waiting")
            .put("device_name", req.str("device_name").ifEmpty { req.header("user-agent") ?: "电脑" })
        qr[id] = s
        JSONObject(s.toString()).put("url", "$baseUrl/qr-login?v=1&id=$id&c=$code")
    }
    on("GET", "/api/auth/qr/{id}", auth = false) { req ->
        val s = qr[req.p("id")] ?: throw ApiFail(404, "QR_NOT_FOUND", "二维码不存在")
        if (req.q("code") != s.optString("code")) throw ApiFail(403, "QR_CODE_MISMATCH", "二维码无效")
        val out = JSONObject().put("status", s.optString("status"))
        if (s.optString("status") == "confirmed" && !s.has("tokens_taken")) {
            s.put("tokens_taken", true)
            val u = usersByPhone[s.optString("phone")]
            if (u != null) out.put("tokens", issueTokens(u))
        }
        out
    }
    fun qrSession(req: Req, vararg states: String): JSONObject {
        val s = qr[req.need("id")] ?: throw ApiFail(404, "QR_NOT_FOUND", "二维码已失效,请刷新电脑上的二维码")
        if (s.optString("code") != req.str("code")) throw ApiFail(403, "QR_CODE_MISMATCH", "二维码无效")
        if (s.optString("status") !in states) throw ApiFail(409, "QR_STATE", "二维码已${if (s.optString("status") == "confirmed") "使用" else "失效"}")
        return s
    }
    on("POST", "/api/auth/qr/scan") { req ->
        val s = qrSession(req, "waiting", "scanned")
        s.put("status", "scanned").put("phone", req.me.phone)
        JSONObject().put("device_name", s.optString("device_name"))
    }
    on("POST", "/api/auth/qr/confirm") { req ->
        val s = qrSession(req, "scanned")
        if (s.optString("phone") != req.me.phone) throw ApiFail(403, "QR_OTHER_ACCOUNT", "二维码已被其他账号扫描")
        s.put("status", "confirmed"); null
    }
    on("POST", "/api/auth/qr/cancel") { req ->
        qrSession(req, "waiting", "scanned").put("status", "cancelled"); null
    }

    // Account
    on("GET", "/api/me") { req -> JSONObject().put("user", userJson(req.me)) }
    on("GET", "/api/agents/identity") { req ->
        val name = req.me.extra["agent_name"] as? String
        JSONObject().put("name", name ?: JSONObject.NULL).put("filled", name != null)
    }
    on("POST", "/api/account/ai-consent") { req ->
        val v = req.str("version").ifEmpty { req.header("x-clawdesk-ai-consent-version") ?: "" }
        if (v != AI_CONSENT_VERSION) throw ApiFail(409, "AI_CONSENT_VERSION_MISMATCH", "请更新应用后再同意(当前版本 $AI_CONSENT_VERSION)")
        req.me.aiConsentVersion = v
        JSONObject().put("version", v).put("accepted_at", StubServer.now())
    }
    on("DELETE", "/api/account/ai-consent") { req -> req.me.aiConsentVersion = null; null }
    // This is a fixed list. The stub runs no model, so it names its own rule-based replier and the
    // speech engine instead of the models behind the real agent.
    on("GET", "/api/public/ai-models", auth = false) { _ ->
        JSONObject().put("models", StubServer.arr(listOf(
            JSONObject().put("vendor", "本地替身").put("model", "stub-echo-rule").put("usage", "对话回复(按规则回显与变换用户文本)"),
            JSONObject().put("vendor", "eSpeak NG").put("model", "espeak-ng").put("usage", "语音朗读"),
        ))).put("statement", "当前连接的是开发用替身服务器,回复由固定规则从你的文字算出,不经过任何模型。")
            .put("platform", JSONObject().put("icp_number", JSONObject.NULL))
    }
    on("POST", "/api/support/tickets") { req ->
        val content = req.need("content")
        val t = JSONObject().put("id", nid("ticket")).put("kind", req.str("kind").ifEmpty { "feedback" })
            .put("content", content).put("created_at", StubServer.now())
        req.me.tickets += t
        JSONObject().put("ticket", t)
    }
    on("POST", "/api/account/deletion/code") { req ->
        val code = code6(); req.me.deletionCode = code
        rememberCode(req.me.phone, "deletion", code)
        println("[stub-server] SMS code for ${req.me.phone} (deletion): $code")
        JSONObject().put("expires_in", 300)
    }
    on("POST", "/api/account/deletion") { req ->
        val u = req.me
        if (u.deletionCode == null || req.str("code") != u.deletionCode) throw ApiFail(400, "INVALID_CODE", "验证码错误或已过期")
        usersByPhone.remove(u.phone)
        accessTokens.values.removeIf { it.first === u }; refreshTokens.values.removeIf { it === u }
        null
    }

    // Avatar: PUT multipart, GET with ETag / 304, DELETE.
    on("PUT", "/api/me/avatar") { req ->
        val (_, _, bytes) = multipartFile(req) ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 file")
        if (bytes.isEmpty()) throw ApiFail(400, "VALIDATION_ERROR", "空文件")
        req.me.avatar = bytes
        req.me.avatarEtag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) } + "\""
        JSONObject().put("etag", req.me.avatarEtag).put("size_bytes", bytes.size)
    }
    on("GET", "/api/me/avatar") { req ->
        val u = req.me
        val img = u.avatar ?: throw ApiFail(404, "AVATAR_NOT_FOUND", "没有头像")
        if (req.header("if-none-match") == u.avatarEtag) MockResponse().setResponseCode(304).setHeader("ETag", u.avatarEtag!!)
        else StubServer.bytes(img, sniffMime(img, "image/jpeg")).setHeader("ETag", u.avatarEtag!!)
    }
    // Latest location of the account (replaced, no history).
    on("PUT", "/api/me/location") { req ->
        val lat = req.json.optDouble("latitude"); val lon = req.json.optDouble("longitude")
        if (lat.isNaN() || lon.isNaN() || lat !in -90.0..90.0 || lon !in -180.0..180.0) throw ApiFail(400, "VALIDATION_ERROR", "坐标不对")
        val loc = JSONObject().put("latitude", lat).put("longitude", lon).put("coordinate", req.str("coordinate").ifEmpty { "wgs84" })
            .put("recorded_at", req.str("recorded_at").ifEmpty { StubServer.now() }).put("received_at", StubServer.now())
        if (req.json.has("accuracy_m")) loc.put("accuracy_m", req.json.optDouble("accuracy_m"))
        req.me.extra["location"] = loc
        null
    }
    on("DELETE", "/api/me/avatar") { req -> req.me.avatar = null; req.me.avatarEtag = null; null }
}

/** A MIME type from the first bytes, else [fallback]. */
internal fun sniffMime(b: ByteArray, fallback: String): String = when {
    b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
    b.size >= 4 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() -> "image/png"
    b.size >= 4 && String(b, 0, 4, Charsets.ISO_8859_1) == "%PDF" -> "application/pdf"
    b.size >= 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "WAVE" -> "audio/wav"
    b.size >= 4 && String(b, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "image/gif"
    else -> fallback
}
