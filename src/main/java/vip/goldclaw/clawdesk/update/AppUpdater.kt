/*
 * Runs the in-app update flow as a view model: check asks an UpdateSource for the latest release,
 * download saves and verifies the package in the cache, and install opens it in the system
 * installer through a FileProvider URI. Compose reads the mutable state fields. The checking,
 * downloading and installing flags keep these steps from overlapping, and work holds the last
 * launched job so dismiss can cancel it. UpdateReminderPolicy throttles automatic checks and
 * decides when an unrequested prompt may appear.
 */
package vip.goldclaw.clawdesk.update

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.recording.LiveRecorder

val LocalAppUpdater = staticCompositionLocalOf<AppUpdater> { error("AppUpdater not provided") }

class AppUpdater(
    application: Application,
    private val repository: UpdateSource,
    private val reminders: UpdateReminderPolicy,
    private val clock: () -> Long,
    private val automaticEnabled: Boolean,
    private val installedVersion: Long = 46L,
) : AndroidViewModel(application) {
    /**
     * A metadata URL saved under METADATA_URL_KEY in the private preferences overrides
     * AppRelease.METADATA_URL. The same preferences back the reminder store, time comes from the
     * wall clock, and automatic checks are on.
     */
    constructor(application: Application) : this(
        application,
        UpdateRepository(
            metadataUrl = application.getSharedPreferences("clawdesk-updates", Context.MODE_PRIVATE)
                .getString(METADATA_URL_KEY, null) ?: AppRelease.METADATA_URL,
        ),
        UpdateReminderPolicy(
            SharedUpdateReminderStore(application.getSharedPreferences("clawdesk-updates", Context.MODE_PRIVATE)),
        ),
        System::currentTimeMillis,
        true,
    )

    var release by mutableStateOf<AppRelease?>(null); private set
    var checking by mutableStateOf(false); private set
    var downloading by mutableStateOf(false); private set
    var progress by mutableIntStateOf(0); private set
    var message by mutableStateOf<String?>(null); private set
    var ready by mutableStateOf(false); private set
    var showDialog by mutableStateOf(false); private set
    var awaitingPermission by mutableStateOf(false); private set
    var installing by mutableStateOf(false); private set
    var inCall: Boolean by mutableStateOf(false)
    var recording: Boolean by mutableStateOf(false)

    /**
     * Any manual request sets this, even one made while a check is already running, so that
     * running check still reports its result and opens the dialog.
     */
    private var manualCheckRequested = false
    private var apk: File? = null
    private var work: Job? = null

    fun automaticCheck() {
        // Skips while any step is busy or the dialog is open. The check time is stored before the
        // check starts, so a failed check still waits the full interval.
        if (automaticEnabled && !checking && !downloading && !installing && !awaitingPermission && !showDialog) {
            val now = clock()
            if (reminders.canCheck(now)) {
                reminders.checked(now)
                check(manual = false)
            }
        }
    }

    /**
     * showDialog stays true while a call or recording blocks presentation, so the dialog appears
     * once both end.
     */
    fun canPresent(allowPrompt: Boolean) = showDialog && allowPrompt && !inCall && !recording

    fun manualCheck(recordingActive: Boolean): String? =
        if (recordingActive) {
            RECORDING_DEFERS_CHECK
        } else {
            check()
            null
        }

    /** Settings 立即更新: a manual check; a deferral text is shown as a Toast. */
    fun checkAndPrompt(context: Context) {
        manualCheck(LiveRecorder.isActive)?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    fun check(manual: Boolean = true) {
        if (manual) {
            showDialog = true
            manualCheckRequested = true
        }
        // A manual request made while busy, or once a package is ready, only reopens the dialog on
        // the current state and starts no new check.
        if (checking || downloading || installing || manual && ready) return
        manualCheckRequested = manual
        message = null
        checking = true
        work = viewModelScope.launch {
            try {
                if (!manual) delay(1500)
                val latest = repository.latest()
                val next = latest.takeIf { it.newerThan(installedVersion) }
                // A different result, including no newer release, discards the downloaded package
                // so ready and apk do not carry over to another release.
                if (release != next) {
                    apk?.delete()
                    apk = null
                    ready = false
                }
                release = next
                message = if (manualCheckRequested && next == null) "已是最新版本 1.0.13" else null
                // An automatic check opens the dialog only for a newer release the policy allows,
                // e.g. a version above the deferred one, or the same version a day after it was
                // deferred.
                showDialog = manualCheckRequested || next != null && reminders.canPrompt(next.versionCode, clock())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failures of an automatic check stay silent.
                if (manualCheckRequested) message = "检查更新失败，请检查网络后重试"
            } finally {
                checking = false
                manualCheckRequested = false
            }
        }
    }

    fun download() {
        val item = release ?: return
        if (downloading || installing || checking) return
        ready = false
        message = null
        downloading = true
        progress = 0
        work = viewModelScope.launch {
            var finished: File? = null
            try {
                val context = getApplication<Application>()
                val directory = File(context.cacheDir, "app-updates")
                withContext(Dispatchers.IO) { directory.listFiles()?.forEach { it.delete() } }
                val owner = coroutineContext.job
                var lastProgress = -1
                val file = repository.download(item, directory) { bytes ->
                    val value = (bytes * 100 / item.sizeBytes).toInt().coerceIn(0, 99)
                    if (value != lastProgress) {
                        lastProgress = value
                        viewModelScope.launch {
                            if (owner.isActive) progress = value
                        }
                    }
                }
                finished = file
                // A file that fails verification is deleted by the catch and is not marked ready.
                withContext(Dispatchers.IO) { ApkVerifier.verify(context, file, item) }
                apk = file
                ready = true
                progress = 100
                message = "下载并校验完成，点击安装后由系统确认更新"
            } catch (e: CancellationException) {
                finished?.delete()
                throw e
            } catch (_: Exception) {
                finished?.delete()
                message = "下载或安装包校验失败，请重试"
            } finally {
                downloading = false
            }
        }
    }

    fun dismiss() {
        if (installing) return
        // Closing after a finished check defers that version, which keeps automatic prompts for it
        // quiet for a day. A running check or download is cancelled, while dismissal is ignored
        // during an install.
        if (!checking) release?.let { reminders.defer(it.versionCode, clock()) }
        work?.cancel()
        showDialog = false
        awaitingPermission = false
    }

    fun permissionReturned(context: Context) {
        awaitingPermission = false
        // With permission now granted, install runs again from the start, including verification.
        if (context.packageManager.canRequestPackageInstalls()) {
            install(context)
        } else {
            message = "尚未允许安装，请点击安装后开启“允许来自此来源的应用”"
        }
    }

    fun permissionLaunchFailed() {
        awaitingPermission = false
        message = "无法打开安装权限设置，请在系统设置中允许钳多多安装应用"
    }

    fun install(context: Context) {
        val item = release ?: return
        val file = apk ?: return
        if (!ready || installing) return
        installing = true
        work = viewModelScope.launch {
            try {
                try {
                    withContext(Dispatchers.IO) { ApkVerifier.verify(context.applicationContext, file, item) }
                    // Without install-source permission the job only sets awaitingPermission;
                    // permissionReturned or permissionLaunchFailed clears it later.
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        awaitingPermission = true
                        return@launch
                    }
                    // The authority must match a declared FileProvider; otherwise getUriForFile
                    // throws and the catch below discards the package.
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.files",
                        file,
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // clipData carries the read grant to the installer activity along with the
                    // flag.
                    intent.clipData = ClipData.newRawUri("钳多多更新", uri)
                    context.startActivity(intent)
                    reminders.defer(item.versionCode, clock())
                    showDialog = false
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    message = "无法打开安装包，请重新下载后重试"
                    ready = false
                    file.delete()
                }
            } finally {
                installing = false
            }
        }
    }

    companion object {
        const val RECORDING_DEFERS_CHECK = "录音转写中，结束后再检查更新"
        /** SharedPreferences "clawdesk-updates" key that points the update check elsewhere (runs: the stand-in). */
        const val METADATA_URL_KEY = "metadata_url"
    }
}
