/*
 * Checks a downloaded APK against its release metadata and the installed app. It checks exact size
 * and SHA-256 first, then package name, version, and signing certificates. A failed check throws
 * with a user-facing message, and an unreadable archive fails through error, so a normal return
 * means every check passed.
 */
package vip.goldclaw.clawdesk.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object ApkVerifier {
    fun verify(
        context: Context,
        file: File,
        release: AppRelease,
    ) {
        // Size is checked before hashing, so a truncated or padded file fails cheaply.
        require(file.length() == release.sizeBytes) { "安装包已失效，请重新下载" }
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // toHex yields lowercase digits, matching the only form AppRelease.parse accepts.
        require(digest.digest().toHex() == release.sha256) { "安装包校验失败，请重新下载" }

        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val downloaded =
            context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                ?: error("无法识别安装包")
        // The pre-P versionCode is an Int, and widening it to Long lets both branches compare with
        // the Long release code.
        val downloadedCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                downloaded.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                downloaded.versionCode.toLong()
            }
        val installedCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installed.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                installed.versionCode.toLong()
            }

        require(downloaded.packageName == AppRelease.PACKAGE && downloaded.packageName == installed.packageName) {
            "安装包所属应用不匹配"
        }
        // The code must equal the release's and exceed the installed one, so reinstalls and
        // downgrades are refused; e.g. installed 41 with release 42 passes, and release 41 fails.
        require(downloadedCode == release.versionCode &&
            downloaded.versionName == release.versionName &&
            downloadedCode > installedCode) { "安装包版本不匹配" }

        val installedCertificates = verifySignatures(installed)
        // An empty installed set is rejected, so two packages with no readable signers can't match
        // as equal empty sets.
        require(installedCertificates.isNotEmpty() && verifySignatures(downloaded) == installedCertificates) {
            "安装包签名不匹配，已停止更新"
        }
    }

    private fun verifySignatures(info: PackageInfo): Set<String> {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }.orEmpty()
        // Each signer becomes a SHA-256 hex string, and comparing sets ignores order and
        // duplicates.
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
        }.toSet()
    }
}
