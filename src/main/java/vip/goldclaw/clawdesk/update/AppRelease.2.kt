package vip.goldclaw.clawdesk.update

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * Streams the package into destination while hashing it. On any failure, including an exception
 * thrown by onBytes, the partial file is deleted and the error rethrown.
 */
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
            output.fd.sync()
        }
        // A short stream fails the size test here. release.sha256 must be lowercase hex, because
        // toHex emits lowercase.
        require(bytes == release.sizeBytes && digest.digest().toHex() == release.sha256) {
            "安装包校验失败，请重新下载"
        }
    } catch (error: Throwable) {
        destination.delete()
        throw error
    }
}

fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
