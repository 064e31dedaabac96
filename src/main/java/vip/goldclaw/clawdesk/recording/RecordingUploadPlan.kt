/*
 * Stateless rules for uploading a recording: making and checking request keys, cleaning a file
 * name, checking its size against a limit, choosing a MIME type and building the form fields that
 * carry the key.
 */
package vip.goldclaw.clawdesk.recording

import java.time.Instant
import java.util.Locale
import java.util.UUID

/** Pure recording-upload policy helpers. */
object RecordingUploadPlan {
    /**
     * 512 MiB, or 536870912 bytes, used when the caller gives no positive limit.
     */
    const val DEFAULT_MAX_BYTES = 512L * 1024 * 1024
    const val UPLOADED_NOTICE = "正在转写,完成后发到对话"

    fun requestKey(uuid: UUID = UUID.randomUUID()) = "android-up-${uuid.toString().lowercase(Locale.ROOT)}"
    fun liveRequestKey(uuid: UUID = UUID.randomUUID()) = "android-${uuid.toString().lowercase(Locale.ROOT)}"

    /**
     * Keys from requestKey pass this check: "android-up-" plus a 36-character lowercase UUID is 47
     * letters, digits and hyphens.
     */
    fun isValidRequestKey(k: String) = k.matches(Regex("^[A-Za-z0-9_-]{8,100}$"))

    fun safeFileName(name: String) = name
        .replace("\"", "_").replace("\r", "").replace("\n", "").trim().ifEmpty { "录音" }

    fun sizeProblem(bytes: Long, maxBytes: Long?): String? {
        val limit = maxBytes?.takeIf { it > 0 } ?: DEFAULT_MAX_BYTES
        // Integer division truncates, so a limit of 1500000 bytes is reported as 1MB.
        val limitMB = limit / 1024 / 1024
        return when {
            bytes <= 0L -> "这个文件是空的"
            bytes > limit -> "文件超过 ${limitMB}MB,请压缩或截短后再上传。"
            else -> null
        }
    }

    /**
     * Extensions match case-insensitively; otherwise the lowercased fallback is used only if it is
     * an audio or video type, so "txt" with "text/plain" gives application/octet-stream.
     */
    fun mime(forExtension: String, fallback: String? = null): String = when (forExtension.lowercase(Locale.ROOT)) {
        "m4a" -> "audio/mp4"; "wav" -> "audio/wav"; "mp3" -> "audio/mpeg"; "aac" -> "audio/aac"
        "amr" -> "audio/amr"; "3gp", "3gpp" -> "audio/3gpp"; "ogg", "opus" -> "audio/ogg"
        "flac" -> "audio/flac"; "mp4" -> "video/mp4"; "mov" -> "video/quicktime"; "webm" -> "video/webm"
        else -> fallback?.lowercase(Locale.ROOT)?.takeIf {
            it.startsWith("audio/") || it.startsWith("video/")
        } ?: "application/octet-stream"
    }

    fun fields(requestKey: String, recordedAtMs: Long?, hotwords: String?): List<Pair<String, String>> {
        val fields = mutableListOf("request_key" to requestKey)
        // Null, zero and negative times are left out; others become ISO-8601 UTC text.
        if (recordedAtMs != null && recordedAtMs > 0) {
            fields += "recorded_at" to Instant.ofEpochMilli(recordedAtMs).toString()
        }
        hotwords?.trim()?.takeIf(String::isNotEmpty)?.let { fields += "hotwords" to it }
        return fields
    }
}
