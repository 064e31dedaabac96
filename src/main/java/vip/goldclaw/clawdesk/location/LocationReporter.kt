/*
 * Reports the device's latest location to the server and keeps the last fix in memory for the map
 * card. LocationPermissionEffect binds the reporter and asks it to refresh on first composition
 * and on every later resume. When permission is missing, the reporter calls the ask lambda, which
 * opens an explanatory dialog; confirming it launches the system permission request, and the
 * result goes back to onPermissionResult. The reporter picks an enabled provider, gets one fix or
 * the newest cached one, stores it and PUTs it on an IO coroutine. reportedAt is set only after a
 * successful PUT and throttles refreshes to 30 minutes.
 */
package vip.goldclaw.clawdesk.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

/**
 * Shown as the body of the permission explanation dialog.
 */
private const val LOCATION_PURPOSE =
    "用于回答\"我在哪里\"并显示位置卡片、按所在位置查天气和附近信息;只记到你自己的账号最近一次位置,不做轨迹追踪"

/**
 * 启动时绑定并尝试上报位置；缺权限时先弹解释弹窗，用户确认后再请求系统授权。
 * 回到前台时再次尝试。
 */
@Composable
fun LocationPermissionEffect() {
    val context = LocalContext.current
    // A grant counts if either permission is granted, so a coarse-only grant still triggers a fix.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        LocationReporter.onPermissionResult(context, res.values.any { it })
    }

    var explaining by remember { mutableStateOf(false) }
    // Remembered so every recomposition and the lifecycle observer share one lambda; it only flips
    // explaining, so the dialog appears on the next composition.
    val ask: () -> Unit = remember { { explaining = true } }

    if (explaining) {
        // Dismissing or choosing "暂不" just hides the dialog. The reporter has already set asked,
        // so it will not reopen during this process.
        AlertDialog(
            onDismissRequest = { explaining = false },
            confirmButton = {
                TextButton(onClick = {
                    explaining = false
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }) { Text("允许") }
            },
            dismissButton = {
                TextButton(onClick = { explaining = false }) { Text("暂不") }
            },
            title = { Text("位置权限") },
            text = { Text(LOCATION_PURPOSE) },
        )
    }

    // Keyed on Unit, so this runs once while the composable stays in composition. bind comes
    // before the first refresh.
    LaunchedEffect(Unit) {
        LocationReporter.bind(context)
        LocationReporter.refreshIfNeeded(context, ask)
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // 首次 ON_RESUME 跳过：启动时 LaunchedEffect 已经刷新过
        var first = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (first) {
                    first = false
                } else {
                    LocationReporter.refreshIfNeeded(context, ask)
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}

/**
 * 记录账号最近一次位置：有权限时取一次定位，PUT 到 `/api/me/location`（只存最近一次，不做轨迹），
 * 并把最后一次定位（WGS-84）留给地图卡片。缺权限时每个进程只请求解释弹窗一次。
 */
@SuppressLint("StaticFieldLeak")
object LocationReporter {
    private const val TAG = "ClawDeskLocation"
    /** A successful report is repeated at most every 30 minutes. */
    private const val REFRESH_MS = 30 * 60_000L

    private var appContext: Context? = null
    /**
     * Set once and never cleared, so the explanation is requested at most once per process.
     */
    private var asked = false
    /**
     * Blocks overlapping single-fix requests until the callback clears it.
     */
    private var locating = false
    /**
     * Zero means the first check always passes, since the elapsed time is the whole epoch.
     */
    private var reportedAt = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The last fix (WGS-84), or null before the first one. */
    @Volatile
    var lastLocation: Location? = null
        private set

    fun bind(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The checks run in order: login, then permission, then throttle. For example, after a report
     * at T, a resume at T+10 min returns early and one at T+30 min locates again. A failed PUT
     * leaves reportedAt unchanged, so the next resume retries.
     */
    fun refreshIfNeeded(context: Context, ask: () -> Unit) {
        if (!Api.isLoggedIn()) return
        if (!hasPermission(context)) {
            if (!asked) {
                asked = true
                ask()
            }
            return
        }
        if (System.currentTimeMillis() - reportedAt < REFRESH_MS) return
        locate(context.applicationContext)
    }

    fun onPermissionResult(context: Context, granted: Boolean) {
        // Skips the throttle, so a fresh grant reports at once.
        if (granted && Api.isLoggedIn()) locate(context.applicationContext)
    }

    private fun hasPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** A fresh fix from the network or GPS provider; the newest cached fix when none comes. */
    @SuppressLint("MissingPermission")
    private fun locate(context: Context) {
        if (locating) return
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        // If the provider query throws, the list is empty, no provider matches and the cached
        // lookup finds nothing, so nothing is reported.
        val enabled = runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
        // The network provider is preferred over GPS when both are enabled.
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).firstOrNull { it in enabled }
        if (provider == null) {
            newestCached(lm, enabled)?.let { report(it) }
            return
        }
        locating = true
        // The callback runs on the main thread. A null fix falls back to the newest cached
        // location.
        LocationManagerCompat.getCurrentLocation(lm, provider, null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(context)) { fix: Location? ->
            locating = false
            (fix ?: newestCached(lm, enabled))?.let { report(it) }
        }
    }

    /**
     * Checks every enabled provider, skips any that throw, and returns the fix with the largest
     * time.
     */
    @SuppressLint("MissingPermission")
    private fun newestCached(lm: LocationManager, providers: List<String>): Location? =
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }

    private fun report(fix: Location) {
        // Set before the upload, so the map card sees the fix even if the PUT fails.
        lastLocation = fix
        // recorded_at is the fix time as an ISO-8601 UTC instant, not the upload time.
        val body = JSONObject()
            .put("latitude", fix.latitude)
            .put("longitude", fix.longitude)
            .put("coordinate", "wgs84")
            .put("recorded_at", Instant.ofEpochMilli(fix.time).toString())
        // Sent only when the fix carries an accuracy, so the key can be absent.
        if (fix.hasAccuracy()) body.put("accuracy_m", fix.accuracy.toDouble())
        // Failures are caught and logged. Under the SupervisorJob, a failing report also cannot
        // cancel the shared scope.
        scope.launch {
            runCatching { Api.request("PUT", "/api/me/location", body, timeoutSeconds = 15) }
                .onSuccess { reportedAt = System.currentTimeMillis() }
                .onFailure { Log.w(TAG, "location report failed: ${it.message}") }
        }
    }
}
