/*
 * Shows the user's linked devices and runs a Bluetooth pairing flow that adds a device or replaces
 * its Wi‑Fi. DevicesScreen loads the list from Api, drops revoked entries, and removes devices
 * through a confirmation dialog. Setting a PairingRequest swaps the whole screen for
 * DevicePairingScreen, which asks for permissions and drives a DeviceProvisioner whose phase picks
 * the visible section. Closing the pairing screen clears the request, and that change reloads the
 * list. While pairing is open, its title and close action are published to DevicePairingState on
 * every composition.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import vip.goldclaw.clawdesk.ChatTime
import vip.goldclaw.clawdesk.device.DeviceProvisioner
import vip.goldclaw.clawdesk.device.deviceErrorText
import vip.goldclaw.clawdesk.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One opening of the pairing screen: the device whose Wi-Fi is replaced (null = a new device) and whether the QR scan opens first. Each request gets its own id, so reopening starts afresh. */
private class PairingRequest(val replacing: Api.MyDevice?, val scanOnOpen: Boolean) {
    /**
     * Ids come from a process-wide counter, so two requests for the same device still differ and
     * keying the pairing screen by id discards its earlier state.
     */
    val id: Long = nextPairingId.incrementAndGet()
}
/**
 * Starts at zero, so the first request gets id 1.
 */
private val nextPairingId = java.util.concurrent.atomic.AtomicLong()

@Composable
fun DevicesScreen() {
    val scope = rememberCoroutineScope()
    // Holds only devices whose revokedAt is null; the filter is applied on load.
    var devices by remember { mutableStateOf<List<Api.MyDevice>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // True only after a successful load; a failed load sets it back to false, which hides the list
    // and disables both add buttons.
    var ready by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<Api.MyDevice?>(null) }
    // Set while a revoke call runs; it disables add, refresh, Wi‑Fi change and remove so that only
    // one mutation is in flight.
    var mutating by remember { mutableStateOf(false) }
    var pairing by remember { mutableStateOf<PairingRequest?>(null) }
    // Only its changes matter: incrementing it restarts the load effect.
    var refresh by remember { mutableIntStateOf(0) }

    // Keyed on pairing as well as refresh, so clearing the request after pairing ends reloads the
    // list and shows any new or renamed device.
    LaunchedEffect(refresh, pairing) {
        // No load runs while the pairing screen is shown, because the list is not visible then.
        if (pairing != null) return@LaunchedEffect
        loading = true
        try {
            devices = withContext(Dispatchers.IO) { Api.myDevices() }
                .filter { it.revokedAt == null }
            ready = true
            error = null
        } catch (e: Exception) {
            ready = false
            // The previous device list is kept but hidden, since ready is false.
            error = deviceErrorText(e)
        } finally {
            // Runs on success and failure alike, so the spinner always stops and Refresh becomes
            // usable again.
            loading = false
        }
    }

    // The early return keeps the list and the removal dialog out of composition while pairing.
    // key(request.id) makes each request a new composition, so a new DeviceProvisioner is
    // remembered and the old one is disposed.
    pairing?.let { request ->
        key(request.id) {
            DevicePairingScreen(request.replacing, request.scanOnOpen) { pairing = null }
        }
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("把钳多多带到身边", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text("添加设备并连接 Wi‑Fi，就能用它和你的助手说话。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A new device has a null replacing target; scanOnOpen false means Bluetooth discovery
        // starts without the QR scanner.
        ClawButton(
            { pairing = PairingRequest(null, false) },
            Modifier.fillMaxWidth(),
            enabled = ready && !mutating,
        ) { Text("添加新设备") }
        // Same request as above, but scanOnOpen true opens the QR scanner once permissions are
        // granted.
        ClawSecondaryButton(
            { pairing = PairingRequest(null, true) },
            Modifier.fillMaxWidth(),
            enabled = ready && !mutating,
        ) { Text("扫码添加设备") }
        Text(
            "蓝牙添加无需扫码；扫码可直接找到对应设备，随后仍通过蓝牙配网。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (loading) ClawSpinner(Modifier.size(24.dp))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled during a load or revoke, so repeated taps cannot queue extra reloads.
        TextButton({ refresh++ }, enabled = !loading && !mutating) { Text("刷新") }
        if (ready) {
            Text("已添加 · ${devices.size}", style = MaterialTheme.typography.titleMedium)
            if (devices.isEmpty()) Text("还没有设备", color = MaterialTheme.colorScheme.onSurfaceVariant)
            devices.forEach { device ->
                DeviceCard {
                    Text(device.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        device.lastUsedAt?.let { "最近连接：${deviceDate(it)}" } ?: "尚未确认连接 · 可移除后重新添加",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(
                            { pairing = PairingRequest(device, false) },
                            enabled = !mutating,
                        ) { Text("更换 Wi‑Fi") }
                        TextButton({ removing = device }, enabled = !mutating) { Text("移除") }
                    }
                }
            }
            Text(
                "最近连接表示设备曾访问钳多多，不代表它此刻在线。移除后，该连接凭据将失效；设备里的 Wi‑Fi 设置会保留。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The captured device is kept in the lambda, so clearing removing at confirm time does not
    // lose the target.
    removing?.let { device ->
        ClawAlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton({
                    // Clearing removing closes the dialog at once; setting mutating locks the
                    // other buttons until the call ends.
                    removing = null; mutating = true
                    scope.launch {
                        // On success the refresh bump reloads the list without the revoked device;
                        // on failure the list stays as it was and the error text is shown.
                        runCatching { Api.revokeDevice(device.id) }
                            .onSuccess { refresh++; error = null }
                            .onFailure { error = deviceErrorText(it) }
                        // Runs after either outcome, so the buttons are unlocked even when
                        // revoking fails.
                        mutating = false
                    }
                }) { Text("移除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton({ removing = null }) { Text("取消") } },
            title = { Text("移除设备？") },
            text = { Text("设备需要重新配对后才能使用。") },
        )
    }
}

@Composable
private fun DevicePairingScreen(device: Api.MyDevice?, scanOnOpen: Boolean, close: () -> Unit) {
    val context = LocalContext.current
    // Remembered once per composition; the DisposableEffect below stops it when the screen leaves.
    val model = remember { DeviceProvisioner(context, device) }
    var permissions by remember { mutableStateOf(false) }
    // Remembers that a scan was asked for before permissions were known, so the scanner opens only
    // after they are granted.
    var scanPending by remember { mutableStateOf(scanOnOpen) }
    var permissionError by remember { mutableStateOf<String?>(null) }
    var qrError by remember { mutableStateOf<String?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    var manualWifi by remember { mutableStateOf(false) }
    var wifiMenuExpanded by remember { mutableStateOf(false) }
    // Android 12 and later use the nearby-device permissions; older versions need fine location to
    // search for Bluetooth devices.
    val required = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // A permission counts as granted if this result says so or it is already held, because a
    // result may omit permissions granted earlier. The provisioner starts only when all are
    // granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissions = required.all { result[it] == true || ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        permissionError = if (permissions) null else "请允许附近设备权限；旧版安卓还需要定位权限才能搜索蓝牙。"
        if (permissions) model.start()
    }
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents
        // A null result means the scan was cancelled. A result that arrives after the phase has
        // left Scanning is ignored, and a code that selectCode rejects shows an error.
        if (text != null && model.phase == DeviceProvisioner.Phase.Scanning) {
            qrError = if (model.selectCode(text)) null else "不是钳多多设备配网码，请扫描设备屏幕上的二维码。"
        }
    }

    // Clears the previous QR error before each scan; the scanner reads QR codes only, with no beep
    // and no saved image.
    fun openScanner() {
        qrError = null
        scanner.launch(ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE); setPrompt("扫描设备屏幕上的钳多多配网码")
            setBeepEnabled(false); setBarcodeImageEnabled(false); setOrientationLocked(false)
        })
    }

    // Runs once on entry: it starts straight away when every permission is already held, and
    // otherwise requests them.
    LaunchedEffect(Unit) {
        val ready = required.all { ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        permissions = ready
        if (ready) model.start() else launcher.launch(required)
    }
    LaunchedEffect(permissions) {
        // The flag is cleared before the scanner opens, so later permission changes, such as on
        // resume, cannot open it a second time.
        if (permissions && scanPending) {
            scanPending = false
            openScanner()
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) model.pauseDiscovery()
            // Permissions are checked again on resume, so a grant made in system settings takes
            // effect on return.
            if (event == Lifecycle.Event.ON_RESUME) {
                permissions = required.all { ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
                if (permissions) { permissionError = null; model.start() }
            }
        }
        lifecycle.addObserver(observer)
        // Runs when the pairing screen leaves composition or the lifecycle owner changes; the
        // model is stopped in both cases.
        onDispose { lifecycle.removeObserver(observer); model.stop() }
    }
    // While the model is busy, closing needs confirmation; otherwise the screen closes at once.
    fun requestClose() { if (model.busy) confirmClose = true else close() }
    BackHandler { requestClose() }
    // Runs after every successful composition, so DevicePairingState always holds the title for
    // this device and a close action that goes through the busy check.
    SideEffect {
        DevicePairingState.open = true
        DevicePairingState.title = if (device == null) "添加设备" else "更换 Wi‑Fi"
        DevicePairingState.close = ::requestClose
    }

    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The Wi‑Fi and Connected phases have their own headings; all other phases share one.
        Text(
            when (model.phase) { DeviceProvisioner.Phase.Wifi -> "连接 Wi‑Fi"; DeviceProvisioner.Phase.Connected -> "连接成功"; else -> "连接你的设备" },
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold,
        )
        Text(model.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        permissionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Buttons appear only when permissions were refused: one asks again, the other opens this
        // app's system settings page, and the resume check above picks up the change.
        if (permissionError != null) Row(verticalAlignment = Alignment.Top) {
            TextButton({ launcher.launch(required) }) { Text("授权") }
            TextButton({ context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }) { Text("设置") }
        }
        qrError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (model.phase == DeviceProvisioner.Phase.Scanning) {
            DeviceCard {
                Text("无法在蓝牙列表中看到设备？", fontWeight = FontWeight.Medium)
                Text("设备刚开机（进入待命）时，请短按底部电源键使熄灭，等待数秒后再长按开机。随后屏幕会短暂变暗，并显示搜索网络画面，这时轻触屏幕数次，直到出现配网页面。如依旧无法搜索到设备，等待片刻（通常 10 秒内），无需重复操作。")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The scanner cannot open until permissions are granted, because the scan callback
                // depends on the provisioner already scanning.
                ClawSecondaryButton({ openScanner() }, Modifier.weight(1f), enabled = permissions) { Text("扫码") }
                // Without permissions, this button asks for them rather than searching.
                ClawSecondaryButton({ if (permissions) model.rescan() else launcher.launch(required) }, Modifier.weight(1f)) { Text("重新搜索") }
            }
            Text("附近设备", style = MaterialTheme.typography.titleMedium)
            if (model.nearby.isEmpty()) Text("还没找到设备。若设备直接进入待命，请短按底部电源键关机后再开机，在显示“搜索网络”时轻触屏幕；出现配网页面后稍等片刻。")
            model.nearby.forEach { nearby -> DeviceCard(onClick = { model.select(nearby) }) { Text("钳多多设备", fontWeight = FontWeight.Medium); Text(nearby.name, style = MaterialTheme.typography.bodySmall) } }
        }
        // Reached when no encrypted channel can be set up; the user must choose plaintext mode or
        // try the secure connection again.
        if (model.phase == DeviceProvisioner.Phase.LegacyChoice) {
            DeviceCard {
                Text("无法建立加密配网连接", fontWeight = FontWeight.Medium)
                Text("固件版本无法提供加密通道。需要使用旧版固件的明文蓝牙兼容模式时，请明确确认；明文连接不受钳多多保护。")
            }
            ClawSecondaryButton({ model.useLegacyCompatibility() }, Modifier.fillMaxWidth()) { Text("确认使用明文兼容模式") }
            ClawButton({ model.retrySecureConnection() }, Modifier.fillMaxWidth()) { Text("重试安全连接") }
        }
        if (model.phase == DeviceProvisioner.Phase.Wifi) {
            ClawTextField(model.name, { model.name = it }, Modifier.fillMaxWidth(), label = { Text("设备名称") }, singleLine = true)
            Text("选择 2.4 GHz Wi‑Fi", style = MaterialTheme.typography.titleMedium)
            if (model.scanningWifi) LinearProgressIndicator(Modifier.fillMaxWidth())
            model.wifiMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The dropdown and the manual field both write model.ssid, so switching modes keeps
            // the current SSID.
            if (!manualWifi) Box(contentAlignment = Alignment.TopStart) {
                ClawSecondaryButton({ wifiMenuExpanded = true }, Modifier.fillMaxWidth()) {
                    // An empty SSID shows a placeholder instead of a blank button.
                    Text(model.ssid.ifEmpty { "请选择 Wi‑Fi" })
                }
                DropdownMenu(expanded = wifiMenuExpanded, onDismissRequest = { wifiMenuExpanded = false }) {
                    model.networks.forEach { network ->
                        DropdownMenuItem({ Text(network) }, onClick = { model.ssid = network; wifiMenuExpanded = false })
                    }
                }
            }
            else ClawTextField(model.ssid, { model.ssid = it }, Modifier.fillMaxWidth(), label = { Text("Wi‑Fi 名称") },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false), singleLine = true)
            Row(verticalAlignment = Alignment.Top) {
                // Disabled during a Wi‑Fi scan, so scans cannot overlap.
                TextButton({ model.scanWifi() }, enabled = !model.scanningWifi) { Text("扫描") }
                TextButton({ manualWifi = !manualWifi }) { Text(if (manualWifi) "选择网络" else "手动输入 / 隐藏网络") }
            }
            ClawTextField(model.password, { model.password = it }, Modifier.fillMaxWidth(), label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true)
            // Whether sending is allowed is decided by the model through canSubmit.
            ClawButton({ model.submit() }, Modifier.fillMaxWidth(), enabled = model.canSubmit) { Text("发送并安全确认") }
            // The note changes with model.legacy, so plaintext mode is shown to the user.
            Text(
                if (model.legacy) "兼容模式：Wi‑Fi 密码通过旧固件的蓝牙连接（未加密）发给设备，不上传到钳多多服务器。"
                else "Wi‑Fi 密码仅通过加密蓝牙发送给设备，不上传到钳多多服务器。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        model.cleanupWarning?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // These buttons call close directly, skipping the busy check, because they appear only in
        // the final phases.
        if (model.phase == DeviceProvisioner.Phase.Failed) ClawButton(close, Modifier.fillMaxWidth()) { Text("关闭") }
        if (model.phase == DeviceProvisioner.Phase.Connected) ClawButton(close, Modifier.fillMaxWidth()) { Text("完成") }
    }
    // Shown when closing while the model is busy; the confirm button closes without further
    // checks.
    if (confirmClose) ClawAlertDialog(
        onDismissRequest = { confirmClose = false },
        confirmButton = { TextButton(close) { Text("关闭") } },
        dismissButton = { TextButton({ confirmClose = false }) { Text("继续配置") } },
        title = { Text("放弃当前配置？") }, text = { Text("加密连接已经建立。关闭后请在设备上完成 Wi‑Fi 设置。") },
    )
}

@Composable
private fun DeviceCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val modifier = Modifier.fillMaxWidth()
    // The card gets a click handler only when onClick is given, so information cards do not
    // respond to taps.
    val clickable = if (onClick == null) modifier else modifier.clickable(onClick = onClick)
    Card(clickable, shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * ChatTime.parse returns epoch milliseconds, formatted in the device's time zone; for example, 0
 * ms in a UTC+8 zone gives 1970年1月1日 08:00. Month and day have no padding, but hours do. When
 * parsing returns null, fixed text saying the device has connected before is shown.
 */
private fun deviceDate(raw: String): String = ChatTime.parse(raw)?.let {
    DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it))
} ?: "曾连接到钳多多"
