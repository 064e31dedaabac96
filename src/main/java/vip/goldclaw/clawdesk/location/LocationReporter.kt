package vip.goldclaw.clawdesk.location

import android.Manifest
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private const val LOCATION_PURPOSE =
    "用于回答\"我在哪里\"并显示位置卡片、按所在位置查天气和附近信息;只记到你自己的账号最近一次位置,不做轨迹追踪"

/**
 * 启动时绑定并尝试上报位置；缺权限时先弹解释弹窗，用户确认后再请求系统授权。
 * 回到前台时再次尝试。
 */
@Composable
fun LocationPermissionEffect() {
    val context = LocalContext.current
    // Either grant counts as success, so approximate-only access still reports; any true value in
    // the result map is enough.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        LocationReporter.onPermissionResult(context, res.values.any { it })
    }

    var explaining by remember { mutableStateOf(false) }
    // Remembered so every refreshIfNeeded call gets the same lambda; it only opens the explanation
    // dialog, never the system prompt directly.
    val ask: () -> Unit = remember { { explaining = true } }

    if (explaining) {
        // Only 允许 launches the system request; 暂不 or an outside dismissal just closes the dialog.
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
        // Adding an observer to an already resumed lifecycle replays ON_RESUME at once, which is
        // what the first flag absorbs.
        lifecycle.addObserver(observer)
        // Removing on dispose avoids a stale observer when the lifecycle changes or this
        // composable leaves.
        onDispose { lifecycle.removeObserver(observer) }
    }
}
