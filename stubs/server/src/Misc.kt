/*
 * Stand-in for the product's backend; the agent/model is NOT rebuilt. The smaller areas, each computed
 * from stored state:
 *   devices    - `gcdev_` tokens issued/revoked; the device's OTA call (`/api/device/xiaozhi/ota?token=`)
 *                marks it used;
 *   music      - a task moves queued -> generating -> saving -> succeeded over StubServer.musicMillis; its audio
 *                is a WAV melody whose notes come from the characters of caption+lyrics (no music model);
 *                retry re-queues a finished task; cast needs a device that has connected;
 *   recordings - live PCM parts are stored; captions describe each part's audio in words (as Voice.kt does),
 *                the minutes list duration and voiced parts and land in the conversation as a reply;
 *   second brain - one page per conversation built from the user's messages; corrections edit/delete them;
 *   skills     - this stand-in's skill list with per-account switches;
 *   reminders  - read-only: every user message containing "提醒" becomes a reminder (每天 -> daily 09:00,
 *                else once, a day after the message);
 *   mailbox    - mail sent from the app (or an action card) is filed in "sent"; mail to the account's own
 *                address also lands in "inbox"; trash/restore/delete, contacts. "Translate" is not a
 *                translation (no model): it returns the text marked as untranslated.
 */
package vip.goldclaw.clawdesk.stubserver

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.sin

@Suppress("UNCHECKED_CAST")
private fun <T> User.list(key: String): MutableList<T> = extra.getOrPut(key) { mutableListOf<T>() } as MutableList<T>
@Suppress("UNCHECKED_CAST")
private fun User.map(key: String): MutableMap<String, JSONObject> = extra.getOrPut(key) { LinkedHashMap<String, JSONObject>() } as MutableMap<String, JSONObject>

private val ADDR = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
private fun strings(a: JSONArray?): List<String> = a?.let { (0 until it.length()).map { i -> it.getString(i).trim() }.filter { s -> s.isNotEmpty() } } ?: emptyList()

/** Files a sent mail in "sent" and, when the account's own address is a recipient, in "inbox". */
internal fun StubServer.recordSentMail(u: User, email: JSONObject, fileIds: JSONArray?) {
    val mails = u.list<JSONObject>("mail")
    val to = strings(email.optJSONArray("to")); val cc = strings(email.optJSONArray("cc")); val bcc = strings(email.optJSONArray("bcc"))
    fun store(folder: String) {
        val uid = (mails.maxOfOrNull { it.optInt("uid") } ?: 0) + 1
        mails += JSONObject().put("uid", uid).put("folder", folder).put("from", mailAddress(u)).put("to", to.joinToString(", "))
            .put("cc", cc.joinToString(", ")).put("subject", email.optString("subject")).put("text", email.optString("text"))
            .put("date", StubServer.now()).put("seen", folder == "sent").put("file_ids", fileIds ?: JSONArray())
    }
    store("sent")
    // The inbox copy is stored unseen and gets the next uid after the sent copy. Mail to oneself
    // therefore appears twice with different uids.
    if (mailAddress(u) in to + cc + bcc) store("inbox")
}

/** A WAV melody: one note per character of [seed] on a pentatonic scale, [seconds] long. */
private fun melody(seed: String, seconds: Int): ByteArray {
    val rate = 22050; val scale = doubleArrayOf(261.6, 293.7, 329.6, 392.0, 440.0, 523.3, 587.3, 659.3)
    // Each character of the seed picks one of 8 pitches by its code modulo 8. A blank seed falls
    // back to a fixed two-character text.
    val notes = seed.ifBlank { "音乐" }.map { scale[it.code % scale.size] }
    // 22050 × 3 / 10 = 6615 samples, so each note lasts 0.3 s. The envelope rises over the first
    // 5% of a note and then fades linearly. The melody repeats until the requested seconds are
    // filled.
    val noteLen = rate * 3 / 10
    val s = ShortArray(rate * seconds) { i ->
        val f = notes[(i / noteLen) % notes.size]; val t = (i % noteLen).toDouble() / noteLen
        (sin(2 * PI * f * i / rate) * 9000 * (1 - t) * minOf(1.0, t * 20)).toInt().toShort()
    }
    return wavBytes(samplesPcm(s), rate)
}

private val PG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZone(ZoneId.of("Asia/Shanghai"))

internal fun StubServer.miscRoutes() {
    // ---- devices
    on("GET", "/api/settings/devices") { req -> JSONObject().put("devices", StubServer.arr(req.me.devices.values.map { JSONObject(it.toString()).apply { remove("token") } })) }
    on("POST", "/api/settings/devices") { req ->
        val u = req.me; val name = req.need("name")
        req.str("replaces_device_id").takeIf { it.isNotEmpty() }?.let { old ->
            (u.devices[old] ?: throw ApiFail(404, "DEVICE_NOT_FOUND", "设备不存在")).put("revoked_at", StubServer.now())
        }
        val token = "gcdev_" + StubServer.randomHex(24)
        val d = JSONObject().put("id", nid("dev")).put("name", name).put("created_at", StubServer.now())
            .put("revoked_at", JSONObject.NULL).put("last_used_at", JSONObject.NULL).put("token", token)
        u.devices[d.getString("id")] = d
        JSONObject().put("device", JSONObject(d.toString()).apply { remove("token") }).put("token", token)
    }
    on("POST", "/api/settings/devices/{id}/revoke") { req ->
        val d = req.me.devices[req.p("id")] ?: throw ApiFail(404, "DEVICE_NOT_FOUND", "设备不存在")
        if (d.isNull("revoked_at")) d.put("revoked_at", StubServer.now()); null
    }
    on("GET", "/api/device/xiaozhi/ota", auth = false) { req ->
        val token = req.q("token") ?: ""
        val d = usersByPhone.values.flatMap { it.devices.values }.firstOrNull { it.optString("token") == token && it.isNull("revoked_at") }
            ?: throw ApiFail(401, "DEVICE_TOKEN_INVALID", "设备令牌无效")
        d.put("last_used_at", StubServer.now())
        JSONObject().put("device_id", d.getString("id")).put("name", d.optString("name"))
    }

    // ---- music
    val musicVersion = "music-2026-01"
    fun musicConsent(u: User) = JSONObject().put("accepted", u.extra["music_consent"] == musicVersion).put("available", true)
        .put("version", musicVersion).put("disclosure", "音乐由替身服务器按你填写的文字合成旋律,不经过任何模型。")
    fun musicStatus(t: JSONObject): String {
        val st = t.optString("status")
        if (st == "cancelled" || st == "failed") return st
        val e = System.currentTimeMillis() - t.optLong("created_ms")
        // No generation happens: the status comes only from the time since created_ms. With
        // musicMillis = 60000, a task is queued below 10 s, generating below 40 s, saving below 60
        // s, and succeeded after that. A stored cancelled or failed status takes precedence. Retry
        // works by resetting created_ms.
        return when { e < musicMillis / 6 -> "queued"; e < musicMillis * 2 / 3 -> "generating"; e < musicMillis -> "saving"; else -> "succeeded" }
    }
    fun musicJson(t: JSONObject) = JSONObject(t.toString()).apply { remove("created_ms"); remove("request_key"); remove("ticket") }.put("status", musicStatus(t))
    fun music(u: User, id: String) = u.map("music")[id]?.takeIf { !it.optBoolean("deleted") } ?: throw ApiFail(404, "MUSIC_TASK_NOT_FOUND", "音乐不存在")
    on("GET", "/api/music/consent") { req -> musicConsent(req.me) }
    on("POST", "/api/music/consent") { req ->
        if (req.str("version") != musicVersion) throw ApiFail(409, "MUSIC_CONSENT_VERSION_MISMATCH", "请重新阅读说明")
        req.me.extra["music_consent"] = musicVersion; musicConsent(req.me)
    }
    on("GET", "/api/music/devices") { req ->
        JSONObject().put("devices", StubServer.arr(req.me.devices.values.filter { it.isNull("revoked_at") }.map {
            JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("online", !it.isNull("last_used_at"))
        }))
    }
    on("GET", "/api/music/tasks") { req ->
        val rows = req.me.map("music").values.filter { !it.optBoolean("deleted") }.reversed()
        val offset = req.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 300) ?: 30
        val page = rows.drop(offset).take(limit)
        JSONObject().put("tasks", StubServer.arr(page.map { musicJson(it) }))
            .put("next_offset", if (offset + page.size < rows.size) offset + page.size else JSONObject.NULL)
    }
    on("POST", "/api/music/tasks") { req ->
        val u = req.me
        if (u.extra["music_consent"] != musicVersion) throw ApiFail(403, "MUSIC_CONSENT_REQUIRED", "请先同意音乐创作说明")
        val key = req.need("request_key")
        u.map("music").values.firstOrNull { it.optString("request_key") == key }?.let { return@on JSONObject().put("task", musicJson(it)) }
        val kind = req.str("kind").ifEmpty { "song" }
        if (kind !in setOf("song", "instrumental", "cover", "vocal")) throw ApiFail(400, "VALIDATION_ERROR", "kind 不对:$kind")
        val caption = req.str("caption")
        if (caption.isBlank() && req.str("lyrics").isBlank()) throw ApiFail(400, "VALIDATION_ERROR", "请描述想要的音乐")
        req.str("reference_file_id").takeIf { it.isNotEmpty() }?.let { if (it !in u.files) throw ApiFail(400, "FILE_NOT_FOUND", "参考音频不存在") }
        val t = JSONObject().put("id", nid("mus")).put("title", req.str("title").ifEmpty { "我的音乐" }).put("kind", kind)
            .put("caption", caption).put("lyrics", if (kind == "instrumental") "" else req.str("lyrics"))
            .put("created_at", StubServer.now()).put("created_ms", System.currentTimeMillis()).put("favorite", false)
            .put("request_key", key).put("status", "queued")
            .put("parent_id", req.str("parent_id").ifEmpty { null } ?: JSONObject.NULL)
        u.map("music")[t.getString("id")] = t
        JSONObject().put("task", musicJson(t))
    }
    on("GET", "/api/music/tasks/{id}") { req -> musicJson(music(req.me, req.p("id"))) }
    on("PATCH", "/api/music/tasks/{id}") { req ->
        val t = music(req.me, req.p("id"))
        if (req.json.has("title")) t.put("title", req.need("title"))
        if (req.json.has("favorite")) t.put("favorite", req.json.optBoolean("favorite"))
        musicJson(t)
    }
    on("DELETE", "/api/music/tasks/{id}") { req -> music(req.me, req.p("id")).put("deleted", true); null }
    on("POST", "/api/music/tasks/{id}/cancel") { req ->
        val t = music(req.me, req.p("id"))
        if (musicStatus(t) in setOf("succeeded", "failed", "cancelled")) throw ApiFail(409, "MUSIC_TASK_FINISHED", "已经结束")
        t.put("status", "cancelled"); musicJson(t)
    }
    on("POST", "/api/music/tasks/{id}/retry") { req ->
        val t = music(req.me, req.p("id"))
        if (musicStatus(t) !in setOf("failed", "cancelled", "succeeded")) throw ApiFail(409, "MUSIC_TASK_RUNNING", "还在生成中")
        t.put("status", "queued").put("created_ms", System.currentTimeMillis()).put("created_at", StubServer.now())
        musicJson(t)
    }
    on("POST", "/api/music/tasks/{id}/cast") { req ->
        val t = music(req.me, req.p("id"))
        if (musicStatus(t) != "succeeded") throw ApiFail(409, "MUSIC_NOT_READY", "还没生成好")
        val d = req.me.devices[req.need("device_id")]?.takeIf { it.isNull("revoked_at") } ?: throw ApiFail(404, "DEVICE_NOT_FOUND", "设备不存在")
        if (d.isNull("last_used_at")) throw ApiFail(409, "DEVICE_OFFLINE", "设备还没连上")
        t.put("cast", JSONObject().put("device_id", d.getString("id")).put("at", StubServer.now()))
        musicJson(t)
    }
    fun audioOf(t: JSONObject): ByteArray {
        if (musicStatus(t) != "succeeded") throw ApiFail(409, "MUSIC_NOT_READY", "还没生成好")
        val seed = t.optString("caption") + t.optString("lyrics")
        // The audio length follows the text length, clamped to 8..30 s. A 3-character caption
        // gives 8 s and a 100-character one gives 30 s.
        return melody(seed, seed.length.coerceIn(8, 30))
    }
    on("POST", "/api/music/tasks/{id}/share") { req ->
        val t = music(req.me, req.p("id")); musicStatus(t).let { if (it != "succeeded") throw ApiFail(409, "MUSIC_NOT_READY", "还没生成好") }
        val token = StubServer.randomHex(12); musicShares[token] = req.me to t.getString("id")
        JSONObject().put("page_path", "/api/music/shared/$token/page").put("expires_in_days", 7)
    }
    on("POST", "/api/music/tasks/{id}/playback-ticket") { req ->
        val t = music(req.me, req.p("id")); audioOf(t)
        val token = StubServer.randomHex(12); musicShares[token] = req.me to t.getString("id")
        JSONObject().put("path", "/api/music/play/$token")
    }
    on("GET", "/api/music/tasks/{id}/audio") { req -> StubServer.bytes(audioOf(music(req.me, req.p("id"))), "audio/wav") }
    on("GET", "/api/music/play/{ticket}", auth = false) { req ->
        val (u, id) = musicShares[req.p("ticket")] ?: throw ApiFail(404, "TICKET_NOT_FOUND", "链接已失效")
        StubServer.bytes(audioOf(music(u, id)), "audio/wav")
    }
    on("GET", "/api/music/shared/{token}/page", auth = false) { req ->
        val (u, id) = musicShares[req.p("token")] ?: throw ApiFail(404, "SHARE_NOT_FOUND", "链接已失效")
        val t = music(u, id)
        val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;") }
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            "<!doctype html><meta charset=utf-8><title>${esc(t.optString("title"))}</title><h1>${esc(t.optString("title"))}</h1>" +
                "<p>${esc(t.optString("caption"))}</p><audio controls src=\"../../play/${req.p("token")}\"></audio>")
    }
    on("POST", "/api/music/references") { req ->
        val (name, mime, bytes) = multipartFile(req) ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 file")
        if (bytes.size > 20 * 1024 * 1024) throw ApiFail(413, "FILE_TOO_LARGE", "参考音频超过 20 MB")
        fileJson(storeUpload(req.me, name, mime, bytes))
    }

    // ---- recordings
    val recVersion = "rec-2026-01"
    fun recJson(r: JSONObject): JSONObject {
        val o = JSONObject(r.toString()).apply { remove("parts"); remove("request_key"); remove("finished_ms") }
        // The change from analyzing to succeeded happens lazily. It is written into the stored
        // record on the first read after turnMillis has passed since finishing, so state changes
        // on GET calls.
        if (r.optString("status") == "analyzing" && System.currentTimeMillis() - r.optLong("finished_ms") >= turnMillis) { r.put("status", "succeeded"); o.put("status", "succeeded") }
        return o
    }
    fun parts(r: JSONObject): JSONObject = r.optJSONObject("parts") ?: JSONObject().also { r.put("parts", it) }
    fun captions(r: JSONObject): List<JSONObject> {
        val p = parts(r); val partMs = 2000
        return p.keys().asSequence().map { it.toInt() }.sorted().mapNotNull { seq ->
            val s = pcmSamples(java.util.Base64.getDecoder().decode(p.getString(seq.toString())))
            // Each caption describes one stored part's audio rather than recognising speech.
            // end_ms adds samples / 16, which is milliseconds at 16 kHz, so a full 32000-sample
            // part spans 2000 ms. Parts for which describeAudio returns an empty string are left
            // out.
            describeAudio(s, 16000).takeIf { it.isNotEmpty() }?.let {
                JSONObject().put("id", seq).put("speaker_index", 0).put("start_ms", seq * partMs).put("end_ms", seq * partMs + s.size / 16).put("text", it)
            }
        }.toList()
    }
    fun minutes(r: JSONObject): String {
        val c = captions(r)
        return "录音纪要:${r.optString("title")}\n\n- 时长 ${"%.1f".format(r.optJSONObject("live")?.optLong("received_ms")?.div(1000.0) ?: 0.0)} 秒\n- 有声片段 ${c.size} 段" +
            c.take(20).joinToString("") { "\n- ${it.getInt("start_ms") / 1000} 秒起:${it.getString("text")}" }
    }
    fun liveState(r: JSONObject, sinceRev: Int?): JSONObject {
        // rev counts the stored parts and adds one once recording has stopped. A poll with
        // since_rev therefore sees a change after each new part and again after finishing.
        val rev = parts(r).length() + (if (r.optString("status") == "recording") 0 else 1)
        val live = r.optJSONObject("live") ?: JSONObject()
        val o = JSONObject().put("rev", rev).put("status", r.optString("status")).put("received_ms", live.optLong("received_ms"))
            .put("next_seq", live.optInt("next_seq"))
        if (sinceRev == rev) return o.put("unchanged", true)
        val c = captions(r)
        o.put("captions", JSONObject().put("segments", StubServer.arr(c)).put("processed_ms", live.optLong("received_ms"))
            .put("speakers", StubServer.arr(listOf(JSONObject().put("index", 0).put("name", "说话人 1")))))
        o.put("summary", JSONObject().put("topics", StubServer.arr(listOf(JSONObject().put("title", "录音概况").put("points", StubServer.arr(listOf(
            JSONObject().put("label", "时长").put("text", "${live.optLong("received_ms") / 1000} 秒"),
            JSONObject().put("label", "有声片段").put("text", "${c.size} 段"))))))).put("now", StubServer.arr(c.takeLast(1).map { it.getString("text") }))
            .put("updated_at", StubServer.now()))
        if (r.optString("status") != "recording") o.put("quick_summary", minutes(r))
        return o
    }
    fun rec(u: User, id: String) = u.map("recordings")[id] ?: throw ApiFail(404, "RECORDING_NOT_FOUND", "录音不存在")
    fun finishRec(u: User, r: JSONObject) {
        r.put("status", "analyzing").put("finished_ms", System.currentTimeMillis())
        r.put("duration_ms", r.optJSONObject("live")?.optLong("received_ms") ?: r.optLong("duration_ms"))
        val cid = r.optString("conversation_id").takeIf { u.conversations[it]?.optString("status") == "active" }
            ?: newConversation(u, r.optString("title")).getString("id").also { r.put("conversation_id", it) }
        val m = minutes(r)
        runTurn(u, cid, r.optString("title"), emptyList(), System.currentTimeMillis(), userRow = false, replyText = m)
    }
    on("GET", "/api/recordings/settings") { req ->
        val u = req.me; val busy = u.map("recordings").values.any { it.optString("status") == "recording" }
        JSONObject().put("available", true).put("live_available", true).put("live_part_ms", 2000).put("live_max_part_bytes", 640000)
            .put("live_sample_rate", 16000).put("consent_required", u.extra["rec_consent"] != recVersion).put("consent_version", recVersion)
            .put("notice", "录音只存在替身服务器的内存里;字幕是对音频时长和音量的描述,不是语音识别。")
            .put("blocked_reason", JSONObject.NULL).put("live_blocked_reason", if (busy) "已有一段录音在进行" else JSONObject.NULL)
            .put("credits_per_hour", 3600).put("max_upload_bytes", 512L * 1024 * 1024)
    }
    on("POST", "/api/recordings/consent") { req ->
        val v = req.str("version").ifEmpty { recVersion }
        if (v != recVersion) throw ApiFail(409, "RECORDING_CONSENT_VERSION_MISMATCH", "请重新阅读说明")
        req.me.extra["rec_consent"] = v; null
    }
    on("GET", "/api/recordings") { req ->
        val rows = req.me.map("recordings").values.reversed()
        val offset = req.q("offset")?.toIntOrNull() ?: 0; val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        JSONObject().put("recordings", StubServer.arr(rows.drop(offset).take(limit).map { recJson(it) }))
    }
    on("POST", "/api/recordings/live") { req ->
        val u = req.me; val key = req.need("request_key")
        if (u.extra["rec_consent"] != recVersion) throw ApiFail(403, "RECORDING_CONSENT_REQUIRED", "请先同意录音说明")
        if (u.aiConsentVersion != AI_CONSENT_VERSION) throw ApiFail(403, "STEP_CONSENT_REQUIRED", "请先同意 AI 服务说明")
        u.map("recordings").values.firstOrNull { it.optString("request_key") == key }?.let { return@on recJson(it) }
        if (u.map("recordings").values.any { it.optString("status") == "recording" }) throw ApiFail(409, "RECORDING_LIVE_BUSY", "已有一段录音在进行")
        val cid = req.str("conversation_id").takeIf { it.isNotEmpty() }?.let { conv(u, it).getString("id") }
        val title = "录音 " + PG_TIME.format(Instant.now()).take(16)
        val r = JSONObject().put("id", nid("rec")).put("title", title).put("status", "recording").put("request_key", key)
            .put("conversation_id", cid ?: newConversation(u, title).getString("id")).put("duration_ms", 0)
            .put("live", JSONObject().put("next_seq", 0).put("part_ms", 2000).put("max_part_bytes", 640000).put("sample_rate", 16000)
                .put("format", "pcm_s16le").put("input", req.str("input").ifEmpty { "mic" }).put("source", "android")
                .put("started_at", StubServer.now()).put("received_ms", 0))
        u.map("recordings")[r.getString("id")] = r
        recJson(r)
    }
    on("PUT", "/api/recordings/{id}/parts/{seq}") { req ->
        val r = rec(req.me, req.p("id"))
        if (r.optString("status") != "recording") throw ApiFail(409, "RECORDING_NOT_LIVE", "录音已结束")
        val seq = req.p("seq").toIntOrNull()?.takeIf { it >= 0 } ?: throw ApiFail(400, "VALIDATION_ERROR", "seq 不对")
        if (req.body.isEmpty() || req.body.size % 2 != 0) throw ApiFail(422, "RECORDING_PART_INVALID", "音频分片不对")
        if (req.body.size > 640000) throw ApiFail(413, "RECORDING_PART_TOO_LARGE", "分片太大")
        val p = parts(r)
        if (p.has(seq.toString())) throw ApiFail(409, "RECORDING_PART_CONFLICT", "分片 $seq 已收到")
        val live = r.getJSONObject("live")
        if (live.optLong("received_ms") + req.body.size / 32 > 4 * 3600_000L) throw ApiFail(409, "RECORDING_TOO_LONG", "录音超过 4 小时")
        p.put(seq.toString(), java.util.Base64.getEncoder().encodeToString(req.body))
        // PCM s16le mono at 16 kHz is 32 bytes per millisecond. A full 64000-byte part adds 2000
        // ms, and next_seq only ever moves forward.
        live.put("received_ms", live.optLong("received_ms") + req.body.size / 32).put("last_part_at", StubServer.now())
            .put("next_seq", maxOf(live.optInt("next_seq"), seq + 1))
        liveState(r, req.q("since_rev")?.toIntOrNull())
    }
    on("GET", "/api/recordings/{id}/live") { req -> val r = rec(req.me, req.p("id")); recJson(r); liveState(r, req.q("since_rev")?.toIntOrNull()) }
    on("POST", "/api/recordings/{id}/finish") { req ->
        val u = req.me; val r = rec(u, req.p("id"))
        if (r.optString("status") != "recording") return@on recJson(r)
        val last = req.json.optInt("last_seq", -1)
        val missing = (0..last).filter { !parts(r).has(it.toString()) }
        if (missing.isNotEmpty() && !req.json.optBoolean("force")) throw ApiFail(409, "RECORDING_PARTS_MISSING", "还缺 ${missing.size} 个分片",
            JSONObject().put("missing", StubServer.arr(missing)))
        if (parts(r).length() == 0) r.put("status", "cancelled") else finishRec(u, r)
        recJson(r)
    }
    on("GET", "/api/recordings/{id}") { req -> recJson(rec(req.me, req.p("id"))) }
    on("POST", "/api/recordings/{id}/cancel") { req ->
        val r = rec(req.me, req.p("id"))
        if (r.optString("status") in setOf("recording", "queued")) r.put("status", "cancelled"); null
    }
    on("POST", "/api/recordings") { req ->
        val u = req.me; val fields = multipartFields(req)
        val key = fields["request_key"] ?: ""
        if (!Regex("[A-Za-z0-9_-]{8,100}").matches(key)) throw ApiFail(400, "VALIDATION_ERROR", "request_key 不对")
        u.map("recordings").values.firstOrNull { it.optString("request_key") == key }?.let { return@on recJson(it) }
        val (name, _, bytes) = multipartFile(req) ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 file")
        val (rate, s) = wavPcm(bytes) ?: throw ApiFail(415, "UNSUPPORTED_MEDIA", "替身服务器只能分析 WAV 录音")
        val r = JSONObject().put("id", nid("rec")).put("title", name.substringBeforeLast('.')).put("request_key", key)
            .put("recorded_at", fields["recorded_at"] ?: StubServer.now()).put("duration_ms", s.size * 1000L / rate)
        // Cut the upload into 2-second parts at 16 kHz so that it reads like a live one.
        val s16 = if (rate == 16000) s else ShortArray((s.size.toLong() * 16000 / rate).toInt()) { s[(it.toLong() * rate / 16000).toInt()] }
        val p = parts(r)
        s16.toList().chunked(32000).forEachIndexed { i, c -> p.put(i.toString(), java.util.Base64.getEncoder().encodeToString(samplesPcm(c.toShortArray()))) }
        r.put("live", JSONObject().put("received_ms", s16.size / 16))
        u.map("recordings")[r.getString("id")] = r
        finishRec(u, r)
        recJson(r)
    }

    // ---- second brain (pages = conversations, built from the user's own messages)
    fun brainPages(u: User): List<JSONObject> = u.conversations.values.filter { it.optString("status") == "active" }.mapNotNull { c ->
        val id = "page-" + c.getString("id")
        val fixes = u.map("brain_fix")[id]
        if (fixes?.optBoolean("deleted") == true) return@mapNotNull null
        val rows = u.messages[c.getString("id")].orEmpty().filter { it.optString("role") == "user" && it.optString("content").isNotBlank() }
        if (rows.isEmpty()) return@mapNotNull null
        // Pages contain the first line of each user message, cut to 120 characters. There is no
        // summarising, and the page summary is simply the last bullet.
        var bullets = rows.map { "- ${it.optString("content").lines().first().take(120)} [src:${it.optString("id")}]" }
        // Corrections are applied as plain substring replacements over the bullets, in key order.
        // A quoted text that also occurs in a [src:…] tag changes the tag too.
        fixes?.optJSONObject("replace")?.let { rep -> rep.keys().forEach { k -> bullets = bullets.map { b -> b.replace(k, rep.getString(k)) } } }
        JSONObject().put("page_id", id).put("page_type", if (c.optString("collection") == "share") "collection" else "topic")
            .put("title", c.optString("title")).put("summary", bullets.last().removePrefix("- ").substringBefore(" [src:"))
            .put("source_count", rows.size).put("updated_at", c.optString("updated_at")).put("content", bullets.joinToString("\n"))
    }
    on("GET", "/api/second-brain") { req ->
        val pages = brainPages(req.me)
        val last = pages.maxOfOrNull { it.optString("updated_at") }
        JSONObject().put("enabled", true).put("paused_reason", JSONObject.NULL)
            .put("last_updated_at", last?.let { PG_TIME.format(Instant.parse(it)) + "+08" } ?: JSONObject.NULL)
            .put("pages", StubServer.arr(pages.map { JSONObject(it.toString()).apply { remove("content") } }))
    }
    on("GET", "/api/second-brain/pages/{page_id}") { req ->
        val p = brainPages(req.me).firstOrNull { it.optString("page_id") == req.p("page_id") } ?: throw ApiFail(404, "PAGE_NOT_FOUND", "页面不存在")
        JSONObject().put("content", "# ${p.optString("title")}\n\n" + p.optString("content"))
    }
    on("GET", "/api/second-brain/graph") { req ->
        val pages = brainPages(req.me)
        val words = pages.associate { it.optString("page_id") to pieces(it.optString("content").replace(Regex("\\[src:[^]]*]"), "")).filter { w -> w.length >= 2 && w != "-" }.toSet() }
        val edges = mutableListOf<JSONObject>()
        for (i in pages.indices) for (j in i + 1 until pages.size) {
            val a = pages[i].optString("page_id"); val b = pages[j].optString("page_id")
            // Edge weight is the number of distinct pieces of at least two characters that both
            // pages contain, after the source tags are removed.
            val shared = words[a].orEmpty().intersect(words[b].orEmpty()).size
            if (shared > 0) edges += JSONObject().put("from", a).put("to", b).put("weight", shared)
        }
        JSONObject().put("nodes", StubServer.arr(pages.map { JSONObject().put("page_id", it.optString("page_id")).put("title", it.optString("title"))
            .put("page_type", it.optString("page_type")).put("source_count", it.optInt("source_count")) })).put("edges", StubServer.arr(edges))
    }
    on("POST", "/api/second-brain/corrections") { req ->
        val u = req.me; val id = req.need("page_id")
        brainPages(u).firstOrNull { it.optString("page_id") == id } ?: throw ApiFail(404, "PAGE_NOT_FOUND", "页面不存在")
        val fix = u.map("brain_fix").getOrPut(id) { JSONObject() }
        when (req.str("action")) {
            "delete" -> if (req.str("quoted_text").isEmpty()) fix.put("deleted", true)
                else fix.put("replace", (fix.optJSONObject("replace") ?: JSONObject()).put(req.str("quoted_text"), ""))
            "fix" -> fix.put("replace", (fix.optJSONObject("replace") ?: JSONObject()).put(req.need("quoted_text"), req.need("expected_text")))
            else -> throw ApiFail(400, "VALIDATION_ERROR", "action 只能是 fix 或 delete")
        }
        JSONObject().put("accepted", true)
    }

    // ---- skills
    val bundled = listOf(Triple("chat", "对话", "基础"), Triple("files", "文件理解", "文件"), Triple("mail", "邮件草拟", "办公"))
    val optional = listOf("live_pages" to "实时页面", "music" to "音乐创作", "reminders" to "提醒")
    fun optSkill(u: User, key: String, name: String) = JSONObject().put("skill_key", key).put("display_name", name)
        .put("description", "替身服务器的「$name」开关").put("enabled", u.extra["skill:$key"] as? Boolean ?: true)
    on("GET", "/api/skills") { req ->
        JSONObject().put("bundled", StubServer.arr(bundled.map { (k, n, c) -> JSONObject().put("skill_key", k).put("display_name", n).put("description", "内置:$n").put("category", c) }))
            .put("optional", StubServer.arr(optional.map { (k, n) -> optSkill(req.me, k, n) }))
    }
    on("PATCH", "/api/skills/optional/{skill_key}") { req ->
        val (k, n) = optional.firstOrNull { it.first == req.p("skill_key") } ?: throw ApiFail(404, "SKILL_NOT_FOUND", "没有这个技能")
        if (!req.json.has("enabled")) throw ApiFail(400, "VALIDATION_ERROR", "缺少 enabled")
        req.me.extra["skill:$k"] = req.json.optBoolean("enabled")
        optSkill(req.me, k, n)
    }

    // ---- reminders (read-only, from the user's messages)
    on("GET", "/api/reminders") { req ->
        val u = req.me; val now = System.currentTimeMillis()
        val enabled = u.extra["skill:reminders"] as? Boolean ?: true
        val items = u.messages.values.flatten().filter { it.optString("role") == "user" && "提醒" in it.optString("content") }.map { m ->
            val text = m.optString("content").trim(); val at = Instant.parse(m.optString("created_at")).toEpochMilli()
            val daily = "每天" in text
            // Reminders are computed from message text on every request rather than scheduled. A
            // daily reminder runs at the next 09:00 Asia/Shanghai. A one-shot reminder falls 24 h
            // after its message, and once that time has passed it shows no next run and the status
            // "ok".
            val next = if (daily) java.time.LocalDate.now(ZoneId.of("Asia/Shanghai")).let { d ->
                val today = d.atTime(9, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
                if (today > now) today else today + 86_400_000L
            } else at + 86_400_000L
            JSONObject().put("id", "rem-" + m.optString("id")).put("name", text.take(30))
                .put("schedule_text", if (daily) "每天 09:00" else "一次 · " + PG_TIME.format(Instant.ofEpochMilli(next)).take(16))
                .put("content", text).put("delivery", "app").put("next_run_at", if (!daily && next < now) JSONObject.NULL else StubServer.iso(next))
                .put("enabled", enabled).put("last_status", if (!daily && next < now) "ok" else JSONObject.NULL).put("one_shot", !daily)
                .put("schedule_expr", if (daily) "0 9 * * *" else StubServer.iso(next))
        }
        JSONObject().put("ok", enabled).put("reason", if (enabled) JSONObject.NULL else "提醒技能已关闭").put("items", StubServer.arr(items))
    }

    // ---- mailbox
    fun mails(u: User) = u.list<JSONObject>("mail")
    fun mail(u: User, uid: String, folder: String?) = mails(u).firstOrNull { it.optInt("uid").toString() == uid && (folder == null || it.optString("folder") == folder) }
        ?: throw ApiFail(404, "MAIL_NOT_FOUND", "邮件不存在")
    fun attachments(u: User, m: JSONObject) = strings(m.optJSONArray("file_ids")).mapNotNull { u.files[it] }
    on("GET", "/api/mailbox") { req -> JSONObject().put("address", mailAddress(req.me)).put("enabled", true) }
    on("GET", "/api/mailbox/messages") { req ->
        val folder = req.q("folder") ?: "inbox"; val q = req.q("q")?.trim().orEmpty()
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val rows = mails(req.me).filter { it.optString("folder") == folder }
            .filter { q.isEmpty() || listOf("subject", "text", "from", "to").any { k -> it.optString(k).contains(q, ignoreCase = true) } }
            .reversed().take(limit)
        JSONObject().put("items", StubServer.arr(rows.map { m ->
            JSONObject().put("uid", m.optInt("uid")).put("from", m.optString("from")).put("to", m.optString("to"))
                .put("subject", m.optString("subject")).put("date", m.optString("date")).put("seen", m.optBoolean("seen"))
        }))
    }
    on("GET", "/api/mailbox/messages/{uid}") { req ->
        val u = req.me; val m = mail(u, req.p("uid"), req.q("folder") ?: "inbox"); m.put("seen", true)
        JSONObject().put("uid", m.optInt("uid")).put("subject", m.optString("subject")).put("from", m.optString("from"))
            .put("to", m.optString("to")).put("date", m.optString("date")).put("text", m.optString("text")).put("html", JSONObject.NULL)
            .put("attachments", StubServer.arr(attachments(u, m).map { JSONObject().put("filename", it.name).put("contentType", it.mime).put("size", it.bytes.size) }))
    }
    on("POST", "/api/mailbox/messages/{uid}/translate") { req ->
        val m = mail(req.me, req.p("uid"), req.str("folder").ifEmpty { "inbox" })
        val text = m.optString("text")
        // The text is not translated. It is returned unchanged after a marker line and cut to 4000
        // characters, and truncated reports whether anything was cut.
        JSONObject().put("subject", m.optString("subject")).put("text", "【替身服务器不做翻译,原文如下】\n" + text.take(4000)).put("truncated", text.length > 4000)
    }
    for (suffix in listOf("", "/preview.pdf")) on("GET", "/api/mailbox/messages/{uid}/attachments/{index}$suffix") { req ->
        val u = req.me; val m = mail(u, req.p("uid"), req.q("folder") ?: "inbox")
        val f = attachments(u, m).getOrNull(req.p("index").toIntOrNull() ?: -1) ?: throw ApiFail(404, "ATTACHMENT_NOT_FOUND", "附件不存在")
        if (suffix.isEmpty()) StubServer.bytes(f.bytes, f.mime)
        else StubServer.bytes(if (f.mime == "application/pdf") f.bytes else tinyPdf(listOf("File: ${f.name}", "Type: ${f.mime}", "Size: ${f.bytes.size} bytes", "") +
            (if (f.mime.startsWith("text/")) String(f.bytes).lines() else emptyList())), "application/pdf")
    }
    on("POST", "/api/mailbox/send") { req ->
        val u = req.me
        val to = strings(req.json.optJSONArray("to")); val cc = strings(req.json.optJSONArray("cc")); val bcc = strings(req.json.optJSONArray("bcc"))
        if (to.isEmpty()) throw ApiFail(400, "VALIDATION_ERROR", "请填写收件人")
        (to + cc + bcc).firstOrNull { !ADDR.matches(it) }?.let { throw ApiFail(400, "VALIDATION_ERROR", "地址不对:$it") }
        val files = if (req.json.has("forward_uid")) mail(u, req.json.optInt("forward_uid").toString(), req.str("forward_folder").ifEmpty { "inbox" }).optJSONArray("file_ids") else null
        recordSentMail(u, JSONObject().put("to", StubServer.arr(to)).put("cc", StubServer.arr(cc)).put("bcc", StubServer.arr(bcc))
            .put("subject", req.str("subject")).put("text", req.str("content")), files)
        null
    }
    on("POST", "/api/mailbox/messages/{uid}/trash") { req ->
        val folder = req.str("folder").ifEmpty { "inbox" }
        if (folder == "trash") throw ApiFail(409, "ALREADY_IN_TRASH", "已在废纸篓")
        mail(req.me, req.p("uid"), folder).put("folder", "trash").put("from_folder", folder); null
    }
    on("POST", "/api/mailbox/trash/{uid}/restore") { req ->
        val m = mail(req.me, req.p("uid"), "trash"); m.put("folder", m.optString("from_folder").ifEmpty { "inbox" }); null
    }
    on("DELETE", "/api/mailbox/trash/{uid}") { req -> mails(req.me).remove(mail(req.me, req.p("uid"), "trash")); null }
    on("GET", "/api/mailbox/contacts") { req -> JSONObject().put("contacts", StubServer.arr(req.me.map("contacts").values.toList())) }
    on("POST", "/api/mailbox/contacts") { req ->
        val address = req.need("address")
        if (!ADDR.matches(address)) throw ApiFail(400, "VALIDATION_ERROR", "地址不对:$address")
        if (req.me.map("contacts").values.any { it.optString("address").equals(address, true) }) throw ApiFail(409, "CONTACT_EXISTS", "联系人已存在")
        val c = JSONObject().put("id", nid("ct")).put("name", req.str("name").ifEmpty { address.substringBefore('@') }).put("address", address)
        req.me.map("contacts")[c.getString("id")] = c
        JSONObject().put("contact", c)
    }
    on("DELETE", "/api/mailbox/contacts/{id}") { req ->
        req.me.map("contacts").remove(req.p("id")) ?: throw ApiFail(404, "CONTACT_NOT_FOUND", "联系人不存在"); null
    }
}
