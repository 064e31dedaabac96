/*
 * Release metadata and its validation. parse accepts only small JSON for this package, with a
 * three-part version, a file name derived from name and code, a bounded size and a lowercase
 * SHA-256. copyVerifiedApk streams a download to disk while counting and hashing, and deletes the
 * file on any failure.
 */
package vip.goldclaw.clawdesk.update

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject

data class AppRelease(
    val versionName: String,
    val versionCode: Long,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
) {
    val downloadUrl: String
        get() = "$DOWNLOAD_ROOT/$fileName"

    fun newerThan(installed: Long): Boolean = versionCode > installed

    companion object {
        const val PACKAGE = "vip.goldclaw.clawdesk"
        const val MAX_APK_BYTES = 150L * 1024 * 1024
        const val METADATA_URL = "https://app-host.example/downloads/android/latest.json"
        const val DOWNLOAD_ROOT = "https://app-host.example/downloads/android"

        fun parse(text: String): AppRelease {
            // The limit is 16 KiB of encoded bytes, checked before any JSON parsing.
            require(text.toByteArray().size <= 16 * 1024) { "版本信息过大" }
            val root = JSONObject(text)
            val name = root.getString("versionName")
            val code = root.getLong("versionCode")
            val fileName = root.getString("fileName")
            val size = root.getLong("sizeBytes")
            val sha = root.getString("sha256")
            require(root.getString("package") == PACKAGE) { "安装包所属应用不匹配" }
            // E.g. 1.4.2 with code 42 passes; 1.4, or a code above Int.MAX_VALUE, is rejected.
            require(name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) &&
                name.length <= 30 &&
                code in 1L..Int.MAX_VALUE.toLong()) { "版本信息无效" }
            // Name and code fix the file name, e.g. goldclaw-android-1.4.2-42.apk, so downloadUrl
            // can only name that file under the download root.
            require(fileName == "goldclaw-android-$name-$code.apk") { "安装包地址无效" }
            require(size in 1..MAX_APK_BYTES && sha.matches(Regex("[a-f0-9]{64}"))) { "安装包校验信息无效" }
            return AppRelease(name, code, fileName, size, sha)
        }
    }
}

fun copyVerifiedApk(
    input: InputStream,
    destination: File,
    release: AppRelease,
    onBytes: (Long) -> Unit
) {
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        FileOutputStream(destination).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                // Zero-length reads are skipped without counting or reporting progress.
                if (size == 0) continue
                bytes += size.toLong()
                // Never accept more than the announced size or 150 MiB.
                require(
                    bytes <= release.sizeBytes &&
                        bytes <= 150L * 1024 * 1024
                ) { "安装包长度不匹配" }
                digest.update(buffer, 0, size)
                output.write(buffer, 0, size)
                onBytes(bytes)
            }
            // Forces written bytes to storage before the final check.
            output.fd.sync()
        }
        // The count must also match exactly, catching a stream that ends early.
        require(bytes == release.sizeBytes && digest.digest().toHex() == release.sha256) {
            "安装包校验失败，请重新下载"
        }
    } catch (error: Throwable) {
        // Any failure, including a rethrown cancellation or write error, removes the partial file.
        destination.delete()
        throw error
    }
}

/**
 * Masking with 0xff keeps negative bytes as two digits, e.g. -1 becomes ff.
 */
fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
