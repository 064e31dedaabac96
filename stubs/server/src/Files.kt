/*
 * Stand-in for the product's backend; the agent/model is NOT rebuilt. Files: multipart upload (inbound),
 * files made by turns (outbound, see Cards.kt), lists, download, thumbnail (the image scaled to ?w=),
 * delete, preview.pdf (a one-page PDF describing the file, with a text file's first lines) and
 * delivery-checks (checks computed from the stored bytes: not empty, type matches the name, size).
 * Self-update: `/downloads/android/latest.json` names the newest release published to the stand-in
 * ([StubServer.publishRelease]; none by default, so the check finds no update) and serves its APK beside it.
 */
package vip.goldclaw.clawdesk.stubserver

import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal fun fileJson(f: StoredFile): JSONObject {
    val category = when {
        f.mime.startsWith("image/") -> "image"; f.mime.startsWith("video/") -> "video"; f.mime.startsWith("audio/") -> "audio"
        else -> "document"
    }
    val o = JSONObject().put("id", f.id).put("original_name", f.name).put("display_name", f.name).put("size_bytes", f.bytes.size)
        .put("created_at", f.createdAt).put("mime_type", f.mime).put("category", category)
        .put("download_path", "/api/files/${f.area}/${f.id}/download")
    if (category == "image") o.put("thumbnail_path", "/api/files/${f.area}/${f.id}/thumbnail")
    return o
}

private val EXT_MIME = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
    "pdf" to "application/pdf", "wav" to "audio/wav", "txt" to "text/plain", "md" to "text/markdown", "mp3" to "audio/mpeg",
    "mp4" to "video/mp4", "json" to "application/json", "csv" to "text/csv")

internal fun StubServer.storeUpload(u: User, name: String, mime: String, bytes: ByteArray, area: String = "inbound"): StoredFile {
    val ext = name.substringAfterLast('.', "").lowercase()
    // Picks the stored type in a fixed order. A declared MIME that is neither empty nor
    // application/octet-stream wins, even if the bytes disagree. Otherwise the extension table
    // decides, then sniffMime on the bytes. So "a.txt" uploaded as application/octet-stream is
    // stored as text/plain.
    val type = mime.takeIf { it != "application/octet-stream" && it.isNotEmpty() } ?: EXT_MIME[ext] ?: sniffMime(bytes, "application/octet-stream")
    val f = StoredFile(nid("f"), name, type, bytes, area, StubServer.now())
    u.files[f.id] = f
    return f
}

/** A one-page PDF whose lines are [lines] (Latin-1 shown, other characters as ?). */
internal fun tinyPdf(lines: List<String>): ByteArray {
    fun esc(s: String) = s.map { if (it.code in 32..126) it.toString() else "?" }.joinToString("")
        .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val stream = StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n")
    lines.take(45).forEach { stream.append("(").append(esc(it.take(90))).append(") Tj T*\n") }
    stream.append("ET")
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
    )
    val out = StringBuilder("%PDF-1.4\n"); val offsets = mutableListOf<Int>()
    objs.forEachIndexed { i, o -> offsets += out.length; out.append("${i + 1} 0 obj\n$o\nendobj\n") }
    val xref = out.length
    out.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

/** A release published to the stand-in's update folder. */
class Release(val versionName: String, val versionCode: Int, val apk: ByteArray) {
    val fileName get() = "goldclaw-android-$versionName-$versionCode.apk"
    val json: JSONObject get() = JSONObject().put("package", "vip.goldclaw.clawdesk").put("versionName", versionName)
        .put("versionCode", versionCode).put("fileName", fileName).put("sizeBytes", apk.size)
        .put("sha256", java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
}

fun StubServer.publishRelease(r: Release) = synchronized(lock) { releases += r }

internal fun StubServer.fileRoutes() {
    on("GET", "/downloads/android/latest.json", auth = false) {
        val r = releases.maxByOrNull { it.versionCode } ?: throw ApiFail(404, "RESOURCE_NOT_FOUND", "没有发布的版本")
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/json").setBody(r.json.toString())
    }
    on("GET", "/downloads/android/{file}", auth = false) { req ->
        val r = releases.firstOrNull { it.fileName == req.p("file") } ?: throw ApiFail(404, "RESOURCE_NOT_FOUND", "没有 ${req.p("file")}")
        StubServer.bytes(r.apk, "application/vnd.android.package-archive")
    }
    fun file(u: User, id: String, area: String? = null) =
        u.files[id]?.takeIf { area == null || it.area == area } ?: throw ApiFail(404, "FILE_NOT_FOUND", "文件不存在")
    fun download(f: StoredFile) = StubServer.bytes(f.bytes, f.mime)
        .setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"))

    on("POST", "/api/files") { req ->
        val (name, mime, bytes) = multipartFile(req) ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 file")
        if (bytes.isEmpty()) throw ApiFail(400, "EMPTY_FILE", "文件是空的")
        if (bytes.size > 100 * 1024 * 1024) throw ApiFail(413, "FILE_TOO_LARGE", "文件超过 100 MB")
        JSONObject().put("file", fileJson(storeUpload(req.me, name, mime, bytes)))
    }
    for (area in listOf("inbound", "outbound")) {
        on("GET", "/api/files/$area") { req ->
            JSONObject().put("files", StubServer.arr(req.me.files.values.filter { it.area == area }.reversed().map(::fileJson)))
        }
        on("DELETE", "/api/files/$area/{id}") { req -> file(req.me, req.p("id"), area); req.me.files.remove(req.p("id")); null }
        on("GET", "/api/files/$area/{id}/download") { req -> download(file(req.me, req.p("id"), area)) }
        on("GET", "/api/files/$area/{id}/thumbnail") { req ->
            val f = file(req.me, req.p("id"), area)
            // A thumbnail is served for any stored bytes that ImageIO can decode, not only for
            // files that fileJson marks as images. Bytes it cannot read give 404 NO_THUMBNAIL.
            val img = runCatching { ImageIO.read(ByteArrayInputStream(f.bytes)) }.getOrNull()
                ?: throw ApiFail(404, "NO_THUMBNAIL", "这个文件没有缩略图")
            // The width is clamped to 16..2048 and then to the source width, so images are never
            // enlarged. For a 1000×500 image and the default 480, the output is 480×240.
            val w = (req.q("w")?.toIntOrNull() ?: 480).coerceIn(16, 2048).coerceAtMost(img.width)
            val h = (img.height.toLong() * w / img.width).toInt().coerceAtLeast(1)
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            out.createGraphics().apply { drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null); dispose() }
            val bos = ByteArrayOutputStream(); ImageIO.write(out, "jpg", bos)
            StubServer.bytes(bos.toByteArray(), "image/jpeg")
        }
    }
    on("GET", "/api/files/{id}/download") { req -> download(file(req.me, req.p("id"))) }
    on("GET", "/api/files/{id}/preview.pdf") { req ->
        val f = file(req.me, req.p("id"))
        if (f.mime == "application/pdf") return@on StubServer.bytes(f.bytes, "application/pdf")
        val lines = mutableListOf("File: ${f.name}", "Type: ${f.mime}", "Size: ${f.bytes.size} bytes", "")
        if (f.mime.startsWith("text/") || f.mime == "application/json") lines += String(f.bytes, Charsets.UTF_8).lines()
        StubServer.bytes(tinyPdf(lines), "application/pdf")
    }
    on("GET", "/api/files/{id}/delivery-checks") { req ->
        val f = file(req.me, req.p("id"))
        val ext = f.name.substringAfterLast('.', "").lowercase()
        val sniffed = sniffMime(f.bytes, "")
        val checks = listOf(
            Triple("文件不为空", if (f.bytes.isNotEmpty()) "passed" else "failed", "${f.bytes.size} 字节"),
            Triple("类型与扩展名一致", when {
                EXT_MIME[ext] == null -> "warning"
                // sniffMime is given an empty fallback here, so content it cannot identify passes
                // the type check whenever the extension is known.
                sniffed.isEmpty() || sniffed == EXT_MIME[ext] -> "passed"
                else -> "failed"
            }, "扩展名 .${ext.ifEmpty { "(无)" }},内容 ${sniffed.ifEmpty { f.mime }}"),
            Triple("大小适合发送", if (f.bytes.size <= 20 * 1024 * 1024) "passed" else "warning", "上限 20 MB"),
            Triple("文件名", if (f.name.none { it in "\\/:*?\"<>|" }) "passed" else "warning", f.name),
        )
        val bad = checks.count { it.second != "passed" }
        JSONObject().put("summary", if (bad == 0) "全部 ${checks.size} 项检查通过" else "$bad 项需要注意")
            .put("checks", StubServer.arr(checks.map { JSONObject().put("label", it.first).put("status", it.second).put("detail", it.third) }))
            .put("checked_at", StubServer.now())
    }
}
