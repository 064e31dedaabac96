/*
 * Checks the self-update rules: turning release metadata into an AppRelease, keeping a download
 * only when its size and SHA-256 match, fetching both from one server folder with redirects
 * refused, the reminder policy's check and defer windows, and when AppUpdater may show what it
 * found. meta() builds valid metadata by default, so each case changes one field and the rejection
 * names that field's rule. rejected() turns a parse failure into its message. MemoryStore and
 * FakeSource replace storage and network, so the policy and updater run with no disk state or
 * server.
 */
package vip.goldclaw.clawdesk.update

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Self-update: what metadata is trusted, what file is accepted, how often it checks and prompts. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest in hex; the same text in
     * uppercase is rejected, so only lowercase hex passes.
     */
    private val sha = "ab".repeat(32)

    /**
     * The defaults form a release that parses. fileName follows
     * goldclaw-android-<versionName>-<versionCode>.apk, so a case that changes the version must
     * change the file name with it, or the file-name rule would fail first.
     */
    private fun meta(
        name: String = "1.2.3", code: Long = 47, file: String = "goldclaw-android-1.2.3-47.apk",
        size: Long = 1000, hash: String = sha, pkg: String = AppRelease.PACKAGE,
    ) = JSONObject().put("versionName", name).put("versionCode", code).put("fileName", file)
        .put("sizeBytes", size).put("sha256", hash).put("package", pkg).toString()

    /**
     * Returns null when parsing succeeds; otherwise the exception's message, or its class name
     * when it has none, so any failure still counts as a rejection.
     */
    private fun rejected(text: String): String? =
        try { AppRelease.parse(text); null } catch (e: Exception) { e.message ?: e.javaClass.simpleName }

    @Test fun metadataIsAcceptedOnlyForThisAppWithADerivedFileNameAndAValidHash() {
        val release = AppRelease.parse(meta())
        // The package field is checked against PACKAGE, but the parsed value equals a release
        // built from the other five fields alone.
        assertEquals(AppRelease("1.2.3", 47, "goldclaw-android-1.2.3-47.apk", 1000, sha), release)
        // The URL is DOWNLOAD_ROOT, a slash and the file name, so metadata can name only a file,
        // never a host or another path.
        assertEquals(AppRelease.DOWNLOAD_ROOT + "/goldclaw-android-1.2.3-47.apk", release.downloadUrl)
        // newerThan is strict: 47 is newer than 46 but not newer than 47.
        assertTrue(release.newerThan(46) && !release.newerThan(47))

        assertEquals("安装包所属应用不匹配", rejected(meta(pkg = "other.app")))
        assertEquals("安装包地址无效", rejected(meta(file = "../evil.apk")))
        // "1.2" fails even with a file name that matches it, so the version name itself must have
        // three parts.
        assertEquals("版本信息无效", rejected(meta(name = "1.2", file = "goldclaw-android-1.2-47.apk")))
        assertEquals("安装包校验信息无效", rejected(meta(hash = "AB".repeat(32))))
        // One byte over MAX_APK_BYTES gets the same message as a bad hash.
        assertEquals("安装包校验信息无效", rejected(meta(size = AppRelease.MAX_APK_BYTES + 1)))
        // Trailing spaces leave the JSON valid, so only a cap on the metadata's length can reject
        // it, and that cap is below meta() plus 16 KiB.
        assertEquals("版本信息过大", rejected(meta() + " ".repeat(16 * 1024)))
        assertTrue(rejected("""{"versionName":"1.2.3"}""") != null)
    }

    @Test fun theDownloadIsKeptOnlyWithTheAnnouncedSizeAndHash() {
        // it.toByte() wraps at 256, so the bytes run 0..255, then -128..127 and so on.
        val bytes = ByteArray(3000) { it.toByte() }
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
        val dir = ApplicationProvider.getApplicationContext<Application>().cacheDir
        val good = AppRelease("1.2.3", 47, "goldclaw-android-1.2.3-47.apk", 3000, hex)
        val out = File(dir, "ok.apk")
        copyVerifiedApk(ByteArrayInputStream(bytes), out, good) {}
        assertEquals(3000L, out.length())

        // Each bad release differs in one respect: wrong hash, one byte too few, or one byte too
        // many. Each must throw IllegalArgumentException.
        for (bad in listOf(good.copy(sha256 = sha), good.copy(sizeBytes = 2999), good.copy(sizeBytes = 3001))) {
            val target = File(dir, "bad.apk")
            try {
                copyVerifiedApk(ByteArrayInputStream(bytes), target, bad) {}
                fail("accepted $bad")
            } catch (_: IllegalArgumentException) {
            }
            // No file is left behind, so a copy that fails deletes whatever it had written.
            assertFalse(target.exists())
        }
    }

    /**
     * runBlocking lets the test call the repository's suspending latest and download directly.
     */
    @Test fun metadataAndPackageComeOnlyFromTheConfiguredFolderWithoutRedirects() = runBlocking {
        val server = MockWebServer()
        server.start()
        val apk = ByteArray(2048) { (it * 7).toByte() }
        val hex = MessageDigest.getInstance("SHA-256").digest(apk).toHex()
        // The server answers in enqueue order: metadata, then the package body, then a 302 for the
        // second metadata request.
        server.enqueue(MockResponse().setBody(meta("1.0.14", 47, "goldclaw-android-1.0.14-47.apk", 2048, hex)))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "http://elsewhere.invalid/latest.json"))
        // Only the metadata URL is configured. The request paths below show that the package is
        // fetched from the same folder under its fileName.
        val repo = UpdateRepository(metadataUrl = server.url("/downloads/android/latest.json").toString())
        val release = repo.latest()
        val dir = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "app-updates")
        // download returns the file it wrote into dir, and its bytes equal the served package.
        assertEquals(apk.toList(), repo.download(release, dir) {}.readBytes().toList())
        assertEquals("/downloads/android/latest.json", server.takeRequest().path)
        assertEquals("/downloads/android/goldclaw-android-1.0.14-47.apk", server.takeRequest().path)
        // The 302 points to another host. latest must fail with the fetch-failure message instead
        // of following it.
        try {
            repo.latest()
            fail("a redirect was followed")
        } catch (e: IllegalArgumentException) {
            assertEquals("暂时无法获取版本信息", e.message)
        }
        server.shutdown()
    }

    /**
     * All three timestamps start at 0, so nothing counts as checked or deferred yet.
     */
    private class MemoryStore : UpdateReminderStore {
        override var checkedAt = 0L
        override var deferredVersion = 0L
        override var deferredAt = 0L
    }

    /**
     * Times are milliseconds: 15 * 60_000 = 900_000 (15 minutes) and 24 * 3_600_000 = 86_400_000
     * (one day).
     */
    @Test fun checksComeEvery15MinutesAndADeferredVersionIsRemindedAfterADay() {
        val policy = UpdateReminderPolicy(MemoryStore())
        val t = 1_000_000_000L
        assertTrue(policy.canCheck(t))
        policy.checked(t)
        // Blocked one millisecond before 15 minutes and allowed at exactly 15 minutes, so the end
        // of the window is inclusive.
        assertFalse(policy.canCheck(t + 15 * 60_000L - 1))
        assertTrue(policy.canCheck(t + 15 * 60_000L))
        assertTrue(policy.canCheck(t - 1))   // a clock moved back never blocks

        assertTrue(policy.canPrompt(47, t))
        // The deferral covers only version 47. Version 48 may prompt one millisecond later, and 47
        // may prompt again after exactly one day.
        policy.defer(47, t)
        assertFalse(policy.canPrompt(47, t + 24 * 3_600_000L - 1))
        assertTrue(policy.canPrompt(48, t + 1))
        assertTrue(policy.canPrompt(47, t + 24 * 3_600_000L))
    }

    /**
     * Counts latest calls so a test can tell whether a check reached the source. download throws,
     * because no test here downloads through it.
     */
    private class FakeSource(private val release: AppRelease) : UpdateSource {
        var calls = 0
        override suspend fun latest(): AppRelease { calls++; return release }
        override suspend fun download(release: AppRelease, directory: File, onBytes: (Long) -> Unit): File =
            error("not used")
    }

    @Test fun aManualCheckPromptsButNotWhileRecordingOrTranscribing() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val source = FakeSource(AppRelease.parse(meta()))
        // A fixed clock of 1_000 and an empty store let the policy allow both a check and a
        // prompt.
        val updater = AppUpdater(app, source, UpdateReminderPolicy(MemoryStore()), { 1_000L }, true)

        // While recording, manualCheck returns RECORDING_DEFERS_CHECK and never calls the source.
        assertEquals(AppUpdater.RECORDING_DEFERS_CHECK, updater.manualCheck(recordingActive = true))
        assertEquals(0, source.calls)

        // null means the check was started. It finishes only when the main looper runs, which is
        // why the call count reads 1 only after idle().
        assertNull(updater.manualCheck(recordingActive = false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, source.calls)
        assertEquals(47L, updater.release?.versionCode)
        // Even with a release found, presenting it needs the flag passed as true.
        assertTrue(updater.canPresent(true))
        assertFalse(updater.canPresent(false))

        // With the flag true, either recording or inCall still blocks presenting.
        updater.recording = true // dictation or its transcription under way (syncVoiceState)
        assertFalse(updater.canPresent(true))
        updater.recording = false
        updater.inCall = true
        assertFalse(updater.canPresent(true))
    }
}
