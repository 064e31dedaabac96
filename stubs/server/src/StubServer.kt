/*
 * Stand-in for the product's backend (no server of the product can be had). It speaks the protocol the
 * client uses (shared notes api.md), keeps its state in memory and computes every answer from the request
 * and that state. The agent/model is NOT rebuilt: replies come from the plain rule in Chat.kt.
 *
 * This file is the routing core: the HTTP server, the envelope `{success,data}` /
 * `{success:false,error:{code,message,details?}}`, Bearer access tokens and the per-account state. The
 * server is a small front socket on 127.0.0.1: it serves `POST /api/tasks/stream` itself (a live SSE stream
 * that a stop or a steer can still change) and pipes every other connection to an okhttp3 MockWebServer
 * (its Dispatcher runs the routes; WebSockets use its upgrade). The areas register their routes from Auth.kt, Chat.kt, Cards.kt, Files.kt, Pay.kt,
 * Voice.kt and Misc.kt.
 *
 * Start it in-process: `val s = StubServer().start()` then `Prefs.baseUrl = s.baseUrl`; read the SMS code
 * with `s.lastCode(phone)`. Standalone: `main(arrayOf("8080"))`.
 */
package vip.goldclaw.clawdesk.stubserver

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/** An error answered as `{success:false,error:{code,message,details?}}` with [status]. */
class ApiFail(val status: Int, val code: String, message: String, val details: JSONObject? = null) : Exception(message)

/** Slow work a handler hands back to run outside the state lock (speech synthesis). */
class Later(val work: () -> Any?)

/** One request as the handlers see it: path parameters, query, headers, body, and the signed-in account. */
class Req(val raw: RecordedRequest, val url: HttpUrl, val params: Map<String, String>) {
    val method: String = raw.method ?: "GET"
    val body: ByteArray = raw.body.readByteArray()
    val json: JSONObject by lazy { runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { JSONObject() } }
    var user: User? = null
    val me: User get() = user ?: throw ApiFail(401, "UNAUTHORIZED", "未登录")
    fun p(name: String): String = params[name] ?: ""
    fun q(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = raw.getHeader(name)
    fun str(key: String): String = if (json.isNull(key)) "" else json.optString(key, "")
    fun need(key: String): String = str(key).trim().ifEmpty { throw ApiFail(400, "VALIDATION_ERROR", "缺少 $key") }
}

private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Req) -> Any?)

/** Per-account state. Entities are kept as JSONObjects in the wire shape the client reads. */
class User(val id: String, val phone: String) {
    var aiConsentVersion: String? = null
    var avatar: ByteArray? = null
    var avatarEtag: String? = null
    val conversations = LinkedHashMap<String, JSONObject>()
    val messages = HashMap<String, MutableList<JSONObject>>()       // conversation id -> rows, oldest first
    val tasks = LinkedHashMap<String, Task>()
    val followups = LinkedHashMap<String, JSONObject>()
    val clarifications = LinkedHashMap<String, JSONObject>()
    val actions = LinkedHashMap<String, JSONObject>()
    val livePages = LinkedHashMap<String, JSONObject>()
    val files = LinkedHashMap<String, StoredFile>()
    val tickets = mutableListOf<JSONObject>()
    val orders = LinkedHashMap<String, JSONObject>()
    val usage = mutableListOf<JSONObject>()                          // newest last
    val devices = LinkedHashMap<String, JSONObject>()
    val extra = HashMap<String, Any>()                               // state of the smaller areas (Misc.kt)
    var deletionCode: String? = null
}

/** A stored file; [area] is "inbound" (uploaded) or "outbound" (made by a turn). */
class StoredFile(val id: String, val name: String, val mime: String, val bytes: ByteArray, val area: String, val createdAt: String)

/** A turn. The reply is known at once; it is "running" until [endsAt], which paces the stream. */
class Task(val id: String, val conversationId: String, val userText: String, var reply: String, val createdAt: Long, var endsAt: Long) {
    var stopped = false
    var stoppedContent: String? = null
    var assistantMessageId: String? = null
    val cards = JSONObject()            // reply_options / summary_card / pending_actions / live_page
    var logicalWork: JSONObject? = null
    var continuation: Task? = null      // the turn that goes on after this task's clarification is answered
    val usageIn get() = userText.length
    val usageOut get() = reply.length
}

class StubServer {
    private val server = MockWebServer()
    private var front: ServerSocket? = null
    private val routes = mutableListOf<Route>()
    /** Routes with a literal segment where another has a parameter come first (`/api/tasks/followups` before `/api/tasks/{id}`). */
    private val ordered by lazy { routes.sortedBy { r -> r.parts.joinToString("") { if (it.startsWith("{")) "1" else "0" } } }
    private val seq = AtomicLong(0)
    val lock = Any()

    val usersByPhone = HashMap<String, User>()
    val accessTokens = HashMap<String, Pair<User, Long>>()       // token -> (user, expires at ms)
    val refreshTokens = HashMap<String, User>()
    val smsCodes = HashMap<String, String>()                      // "phone|scene" -> code
    private val lastCodes = HashMap<String, String>()

    /** How long an access token lives; tests may shorten it to see the refresh path. */
    @Volatile var accessTtlMs: Long = 30 * 60_000L
    /** How long a turn "runs": the stream is paced over this time. */
    @Volatile var turnMillis: Long = 900L
    /** How long a music task takes to "generate". */
    @Volatile var musicMillis: Long = 6000L
    val musicShares = HashMap<String, Pair<User, String>>()      // share/playback token -> (user, task id)

    /** Releases published to the update folder (Files.kt). */
    val releases = mutableListOf<Release>()

    init {
        authRoutes(); chatRoutes(); cardRoutes(); fileRoutes(); payRoutes(); voiceRoutes(); miscRoutes()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (val r = route(request)) {
                is MockResponse -> r.also { if (it.webSocketListener == null) it.setHeader("Connection", "close") }
                else -> fail(ApiFail(500, "INTERNAL", "stream outside the front socket"))
            }
        }
    }

    /** Starts on 127.0.0.1; [port] 0 picks a free port. */
    fun start(port: Int = 0): StubServer {
        val loopback = InetAddress.getByName("127.0.0.1")
        server.start(loopback, 0)
        val ss = ServerSocket(port, 50, loopback); front = ss
        Thread({
            while (!ss.isClosed) {
                val c = try { ss.accept() } catch (e: java.io.IOException) { break }
                Thread({ serve(c) }, "stub-conn").apply { isDaemon = true }.start()
            }
        }, "stub-accept").apply { isDaemon = true }.start()
        return this
    }
    val port: Int get() = front?.localPort ?: error("not started")
    /** The base to put into Prefs.baseUrl, e.g. `http://127.0.0.1:40123`. */
    val baseUrl: String get() = "http://127.0.0.1:$port"
    fun shutdown() { front?.close(); server.shutdown() }

    /** One client connection: a task stream is served here, anything else is piped to the MockWebServer. */
    private fun serve(client: Socket) = client.use {
        val inp = BufferedInputStream(client.getInputStream())
        val head = readHead(inp) ?: return@use
        val lines = String(head, Charsets.ISO_8859_1).split("\r\n").filter { it.isNotEmpty() }
        val target = lines.first().split(" ").getOrNull(1) ?: return@use
        if (lines.first().startsWith("POST ") && target.substringBefore('?') == "/api/tasks/stream") {
            val hb = okhttp3.Headers.Builder()
            lines.drop(1).forEach { l -> l.indexOf(':').takeIf { it > 0 }?.let { hb.add(l.substring(0, it).trim(), l.substring(it + 1).trim()) } }
            val headers = hb.build()
            val body = inp.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
            val rr = RecordedRequest(lines.first(), headers, emptyList(), body.size.toLong(), okio.Buffer().write(body), 0, client)
            val out = client.getOutputStream()
            when (val r = route(rr)) {
                is StreamReply -> runCatching { liveStream(out, r) }
                is MockResponse -> writeResponse(out, r)
            }
            return@use
        }
        Socket(InetAddress.getByName("127.0.0.1"), server.port).use { up ->
            up.getOutputStream().write(head)
            val toUp = Thread({ runCatching { inp.copyTo(up.getOutputStream()) }; runCatching { up.shutdownOutput() } }, "stub-pipe")
            toUp.isDaemon = true; toUp.start()
            runCatching { up.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    private fun readHead(inp: InputStream): ByteArray? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = inp.read(); if (b < 0) return null
            buf.write(b)
            val a = buf.toByteArray(); val n = a.size
            if (n >= 4 && a[n - 4] == '\r'.code.toByte() && a[n - 3] == '\n'.code.toByte() && a[n - 2] == '\r'.code.toByte() && a[n - 1] == '\n'.code.toByte()) return a
            if (n > 64 * 1024) return null
        }
    }

    private fun writeResponse(out: OutputStream, r: MockResponse) {
        val body = r.getBody()?.readByteArray() ?: ByteArray(0)
        val sb = StringBuilder(r.status).append("\r\n")
        r.headers.forEach { (k, v) -> if (!k.equals("content-length", true) && !k.equals("connection", true)) sb.append("$k: $v\r\n") }
        sb.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8)); out.write(body); out.flush()
    }

    /** The last SMS code sent to [phone] (any scene), for in-process tests. */
    fun lastCode(phone: String): String? = synchronized(lock) { lastCodes[phone] }
    fun user(phone: String): User? = synchronized(lock) { usersByPhone[phone] }

    fun nid(prefix: String): String = "${prefix}_${seq.incrementAndGet()}"
    fun code6(): String = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
    fun rememberCode(phone: String, scene: String, code: String) {
        smsCodes["$phone|$scene"] = code; lastCodes[phone] = code
    }

    fun on(method: String, pattern: String, auth: Boolean = true, handler: (Req) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), auth, handler)
    }

    /** Runs the matching route: a MockResponse, or a [StreamReply] for the task stream. */
    private fun route(rr: RecordedRequest): Any {
        val url = rr.requestUrl ?: return fail(ApiFail(400, "BAD_REQUEST", "bad url"))
        val segs = url.encodedPathSegments.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val method = rr.method ?: "GET"
        var pathMatched = false
        for (r in ordered) {
            if (r.parts.size != segs.size) continue
            val params = HashMap<String, String>()
            val ok = r.parts.indices.all { i ->
                val p = r.parts[i]
                if (p.startsWith("{") && p.endsWith("}")) { params[p.substring(1, p.length - 1)] = segs[i]; segs[i].isNotEmpty() } else p == segs[i]
            }
            if (!ok) continue
            pathMatched = true
            if (r.method != method) continue
            val req = Req(rr, url, params)
            return try {
                val first = synchronized(lock) {
                    req.user = bearerUser(rr)
                    if (r.auth && req.user == null) throw ApiFail(401, "UNAUTHORIZED", "登录已过期")
                    r.handler(req)
                }
                when (val result = if (first is Later) first.work() else first) {
                    is MockResponse, is StreamReply -> result
                    is JSONObject -> ok(result)
                    null, is Unit -> ok(JSONObject())
                    else -> ok(JSONObject().put("value", result))
                }
            } catch (e: ApiFail) {
                fail(e)
            } catch (e: Exception) {
                fail(ApiFail(500, "INTERNAL", e.toString()))
            }
        }
        return if (pathMatched) fail(ApiFail(405, "METHOD_NOT_ALLOWED", "$method 不支持"))
        else fail(ApiFail(404, "RESOURCE_NOT_FOUND", "没有 ${url.encodedPath}"))
    }

    private fun bearerUser(rr: RecordedRequest): User? {
        val h = rr.getHeader("authorization") ?: return null
        if (!h.startsWith("Bearer ", ignoreCase = true)) return null
        val (u, exp) = accessTokens[h.substring(7).trim()] ?: return null
        return if (System.currentTimeMillis() < exp) u else null
    }

    fun issueTokens(u: User): JSONObject {
        val at = "at_" + randomHex(24); val rt = "rt_" + randomHex(24)
        accessTokens[at] = u to System.currentTimeMillis() + accessTtlMs
        refreshTokens[rt] = u
        return JSONObject().put("access_token", at).put("refresh_token", rt)
    }

    companion object {
        fun randomHex(bytes: Int): String {
            val b = ByteArray(bytes); java.security.SecureRandom().nextBytes(b)
            return b.joinToString("") { "%02x".format(it) }
        }
        fun now(): String = Instant.now().toString()
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

        fun ok(data: JSONObject): MockResponse = MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(JSONObject().put("success", true).put("data", data).toString())

        fun fail(e: ApiFail): MockResponse {
            val err = JSONObject().put("code", e.code).put("message", e.message ?: e.code)
            if (e.details != null) err.put("details", e.details)
            return MockResponse().setResponseCode(e.status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSONObject().put("success", false).put("error", err).toString())
        }

        fun bytes(b: ByteArray, type: String): MockResponse = MockResponse().setResponseCode(200)
            .setHeader("Content-Type", type).setBody(okio.Buffer().write(b))

        fun arr(items: Collection<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }
    }
}

/** Standalone: `main(port)` serves on 127.0.0.1:port until killed; SMS codes are printed to stdout. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val s = StubServer().start(port)
    println("ClawDesk stand-in server on ${s.baseUrl}")
    Thread.currentThread().join()
}
