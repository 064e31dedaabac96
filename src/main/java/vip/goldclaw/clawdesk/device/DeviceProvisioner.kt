/*
 * Runs one Bluetooth provisioning session for a device and exposes its progress as Compose state.
 * The flow is: a BLE scan, or a scanned pairing code, picks a device; a BluFi client connects to
 * it; the user enters a Wi‑Fi network; submit issues a device token from the account backend and
 * writes it to the device as custom data; confirmAccount then finishes and revokes any replaced
 * device. Each Bluetooth and BluFi callback shown is re-posted onto the main-thread scope before
 * it touches state. The flags issued, issuing, cleaning, confirmed and finishing coordinate fail,
 * stop and the backend coroutines. Together they ensure an unconfirmed token gets revoked, and the
 * scope is cancelled only after in-flight backend work ends.
 */
package vip.goldclaw.clawdesk.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.params.BlufiParameter
import blufi.espressif.response.BlufiScanResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api

/** Owns all Bluetooth/Wi‑Fi/credential resources of one provisioning run. */
class DeviceProvisioner(
  context: Context,
  val replacing: Api.MyDevice?,
  internal val accounts: DeviceAccounts = BackendDeviceAccounts,
  private val transportFactory: ((BluetoothDevice) -> BlufiClient)? = null,
  private val controlBase: () -> String = { Prefs.baseUrl },
  internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
  // Holding the application context keeps the provisioner from retaining whatever Context the
  // caller passed in.
  private val appContext = context.applicationContext

  // busy and canSubmit derive from the phase; fail and active treat Failed and Connected as
  // terminal.
  enum class Phase { Scanning, Connecting, LegacyChoice, Wifi, Provisioning, Connected, Failed }
  // One named scan hit; discovery keeps at most one entry per BluetoothDevice.
  class Nearby(val device: BluetoothDevice, val name: String, val rssi: Int)

  var phase by mutableStateOf(Phase.Scanning); internal set
  var nearby by mutableStateOf<List<Nearby>>(emptyList()); private set
  var networks by mutableStateOf<List<String>>(emptyList()); internal set
  var scanningWifi by mutableStateOf(false); internal set
  var wifiMessage by mutableStateOf<String?>(null); internal set
  var message by mutableStateOf("让设备进入配网模式，并放在手机旁边。"); internal set
  var error by mutableStateOf<String?>(null); internal set
  // Set when token cleanup or old-device revocation could not finish; it never changes the phase.
  var cleanupWarning by mutableStateOf<String?>(null); private set
  // Defaults to the replaced device's name; submit trims it before using it as the token label.
  var name by mutableStateOf(replacing?.name ?: "钳多多设备")
  var ssid by mutableStateOf(""); var password by mutableStateOf("")
  var legacy by mutableStateOf(false); private set

  // SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs
  // launches made on the main thread without re-dispatching them.
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal var client: BlufiClient? = null
  // Device name taken from a pairing code; while it is set, discovery auto-selects the first scan
  // hit with that name.
  private var target: String? = null
  internal var scanning = false
  internal var selected: Nearby? = null
  private var scanDeadline: Job? = null
  internal var wifiDeadline: Job? = null
  internal var deadline: Job? = null
  internal var poll: Job? = null
  // issued holds the device record of a freshly issued token until it is confirmed or revoked;
  // cleanUnusedToken reads it and clears it.
  internal var stopped = false; internal var issued: Api.MyDevice? = null
  // issuing, cleaning and finishing mark backend work in flight, so the scope is not cancelled
  // under it.
  private var issuing = false; private var cleaning = false; private var confirmed = false; private var finishing = false
  internal var configuring = false
  // pending holds the written payload bytes; disconnect zero-fills them.
  internal var pending: ByteArray? = null; internal var parameters: BlufiConfigureParams? = null

  private val adapter get() = appContext.getSystemService(BluetoothManager::class.java)?.adapter
  val busy get() = phase == Phase.Connecting || phase == Phase.Provisioning
  val canSubmit get() = phase == Phase.Wifi && DevicePairingCode.validWifi(name, ssid, password)

  fun start() {
    if (stopped || scanning || phase != Phase.Scanning) return
    try {
      val activeAdapter = adapter
      if (activeAdapter == null) { error = "这台手机不支持蓝牙配网，可使用微信小程序。"; return }
      if (!activeAdapter.isEnabled) { error = "请打开手机蓝牙，再重新搜索。"; return }
      // Before Android 12, BLE scans return no results unless location services are on, so this is
      // checked up front.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        val manager = appContext.getSystemService(android.location.LocationManager::class.java)
        if (manager == null || !androidx.core.location.LocationManagerCompat.isLocationEnabled(manager)) {
          error = "当前系统需要开启定位服务才能搜索蓝牙设备；不会读取或上传你的位置。"; return
        }
      }
      error = null
      // No filters are passed, so every advertiser is reported; discovery drops hits without an
      // advertised name.
      activeAdapter.bluetoothLeScanner.startScan(
        null,
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
        discovery,
      )
      // scanning becomes true only after startScan returns, so a thrown exception leaves it false.
      scanning = true
      scanDeadline?.cancel()
      // After 20 s the scan stops; the message depends on whether a pairing-code target is still
      // unmatched.
      scanDeadline = scope.launch {
        delay(20_000); pauseDiscovery()
        if (phase == Phase.Scanning) message = if (target != null) "未找到扫码的设备，请确认它仍处于配网模式。" else "搜索结束，可重新搜索或扫描设备配网码。"
      }
    } catch (_: SecurityException) { error = "请允许附近设备权限后重新搜索。" } catch (_: Exception) { error = "无法启动蓝牙搜索，请重新开启蓝牙后重试。" }
  }

  // stopScan failures are ignored, and scanning is cleared either way so start can run again.
  fun pauseDiscovery() { if (scanning) try { adapter?.bluetoothLeScanner?.stopScan(discovery) } catch (_: Throwable) {}; scanning = false }
  fun rescan() { pauseDiscovery(); scanDeadline?.cancel(); nearby = emptyList(); start() }

  // Returns false only when the payload is not a pairing code or no scan is possible. If the named
  // device is already listed it is selected at once. Otherwise the scan is paused and restarted
  // (start returns early while scanning), so discovery can match it later.
  fun selectCode(payload: String): Boolean {
    val dedicated = DevicePairingCode.deviceName(payload) ?: return false
    if (phase != Phase.Scanning || stopped) return false
    target = dedicated; error = null; message = "已识别设备，正在通过蓝牙查找…"
    nearby.firstOrNull { it.name == dedicated }?.let(::select) ?: run { pauseDiscovery(); start() }
    return true
  }

  fun select(device: Nearby) {
    if (stopped || phase != Phase.Scanning) return
    // Clearing target stops later scan results from selecting a second device.
    pauseDiscovery(); scanDeadline?.cancel(); target = null
    selected = device; connectSelected(false)
  }

  fun retrySecureConnection() { if (!stopped && phase == Phase.LegacyChoice) connectSelected(false) }

  fun useLegacyCompatibility() {
    if (stopped || phase != Phase.LegacyChoice) return
    val device = selected ?: return
    if (device.name.startsWith("CYBER_")) connectSelected(true)
  }

  // The GATT callback captures activeClient, so the connection-state handler can compare it
  // against the current client through active. Packets are limited to 20 bytes and GATT writes
  // time out after 5 s. The 40 s deadline fails the run unless something cancels it first.
  private fun connectSelected(useLegacy: Boolean) {
    val device = selected ?: return
    legacy = useLegacy; phase = Phase.Connecting; error = null
    message = if (useLegacy) "正在连接旧固件…" else "正在连接设备…"
    try {
      val activeClient = transportFactory?.invoke(device.device) ?: BlufiClient(appContext, device.device)
      client = activeClient
      activeClient.printDebugLog(false)
      activeClient.setPostPackageLengthLimit(20); activeClient.setGattWriteTimeout(5_000)
      activeClient.setBlufiCallback(callback)
      activeClient.setGattCallback(object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
          scope.launch { connectionStateChange(activeClient, status, newState) }
        }
      })
      activeClient.connect()
      deadline = scope.launch { delay(40_000); fail("连接超时，请确认设备仍处于配网模式后重试。") }
    } catch (_: Exception) { fail("无法连接设备，请检查蓝牙权限后重试。") }
  }

  // disconnect nulls client, so callbacks from a closed or replaced client fail this identity
  // check and are ignored.
  internal fun active(value: BlufiClient) = client === value && !stopped && phase != Phase.Failed && phase != Phase.Connected

  fun scanWifi() {
    if (phase != Phase.Wifi || scanningWifi || stopped) return
    scanningWifi = true; wifiMessage = null; client?.requestDeviceWifiScan()
    wifiDeadline?.cancel()
    // Unless wifiDeadline is cancelled first, after 15 s the Wi‑Fi scan is marked done with a hint
    // to retry or type the network name.
    wifiDeadline = scope.launch { delay(15_000); scanningWifi = false; wifiMessage = "暂未读到 Wi‑Fi，可重试或手动输入。" }
  }

  fun submit() {
    if (!canSubmit || stopped) return
    val base = controlBase()
    // Builds a payload for the current base once, only to see whether it throws; failure stops the
    // submit before any phase change or token issue.
    val checkUrl = runCatching { DevicePairingCode.otaPayload(base, "gcdev_" + "0".repeat(48)) }
    if (checkUrl.isFailure) { error = "请使用钳多多正式服务器进行设备配网。"; return }
    phase = Phase.Provisioning; error = null; message = "正在写入账号和 Wi‑Fi 信息…"; wifiDeadline?.cancel(); scanningWifi = false
    // The STA parameters are only stored here; the write below sends the token payload.
    parameters = BlufiConfigureParams().apply {
      setOpMode(BlufiParameter.OP_MODE_STA)
      setStaSSIDBytes(ssid.toByteArray(Charsets.UTF_8))
      setStaPassword(password)
    }
    // issuing stays true until the finally block, which keeps stop and cleanUnusedToken from
    // cancelling the scope mid-request.
    val label = name.trim(); issuing = true
    scope.launch {
      try {
        val token = withContext(ioDispatcher) { accounts.issue(label, replacing?.id) }
        // issued is recorded before the stop check below, so a token obtained after stop or fail
        // can still be revoked.
        issued = token.device
        if (stopped || phase != Phase.Provisioning) { cleanUnusedToken(); return@launch }
        pending = DevicePairingCode.otaPayload(base, token.token)
        client?.postCustomData(pending)
        deadline?.cancel(); deadline = scope.launch { delay(40_000); fail("连接超时，请确认设备仍处于配网模式后重试。") }
      } catch (cause: Exception) {
        if (!stopped) fail(deviceErrorText(cause))
      } finally {
        // If stop happened during the request, stop's own cleanup found issued still empty and
        // skipped cancelling, so this coroutine revokes the token and cancels the scope.
        issuing = false; if (stopped) { cleanUnusedToken(); scope.cancel() }
      }
    }
  }

  // Setting confirmed first makes fail and cleanUnusedToken leave the new token alone. finishing
  // keeps stop from cancelling the scope during the old-device revoke. A failed revoke only sets a
  // warning; the phase still becomes Connected.
  internal suspend fun confirmAccount() {
    if (stopped || phase != Phase.Provisioning) return
    confirmed = true; finishing = true
    deadline?.cancel(); disconnect()
    message = "设备已连接到你的账号，现在可以和你的助手说话。"
    replacing?.let { old ->
      try { withContext(ioDispatcher) { accounts.revoke(old.id) } } catch (_: Exception) {
        cleanupWarning = "新连接已生效，但旧连接尚未移除，请返回设备列表手动移除。"
      }
    }
    finishing = false; phase = Phase.Connected
    if (stopped) scope.cancel()
  }

  // Clearing client before close makes active reject late callbacks. Sensitive data is wiped:
  // payload bytes, parameters and password.
  internal fun disconnect() {
    val value = client; client = null
    try { value?.close() } catch (_: Throwable) {}
    pending?.fill(0); pending = null; parameters = null; password = ""
  }

  internal fun fail(value: String) {
    // Only the first failure takes effect; later calls, and calls after confirmation, change
    // nothing.
    if (stopped || confirmed || phase == Phase.Failed || phase == Phase.Connected) return
    phase = Phase.Failed; error = value; message = "配网连接未完成，请重新连接设备。"
    deadline?.cancel(); poll?.cancel(); wifiDeadline?.cancel(); disconnect()
    scope.launch { cleanUnusedToken() }
  }

  private suspend fun cleanUnusedToken() {
    if (confirmed || cleaning) return
    // cleaning and the early reset of issued keep two overlapping calls from revoking the same
    // token twice.
    val value = issued ?: return; cleaning = true; issued = null
    try {
      val current = withContext(ioDispatcher) { accounts.list() }
      // If the backend shows the device has already used the token and it is not revoked, the
      // token is kept and a warning shown instead of a revoke.
      if (current.any { it.id == value.id && it.lastUsedAt != null && it.revokedAt == null })
        cleanupWarning = "设备已经连接，请返回列表查看；旧连接仍保留。"
      else withContext(ioDispatcher) { accounts.revoke(value.id) }
    } catch (_: Exception) { cleanupWarning = "未完成的连接记录尚未清理，可返回列表手动移除。" } finally { cleaning = false; if (stopped && !issuing) scope.cancel() }
  }

  // Idempotent. The scope is cancelled right away only when no issue, cleanup or finish is
  // running; otherwise whichever of those ends last cancels it.
  fun stop() {
    if (stopped) return; stopped = true
    scanDeadline?.cancel(); wifiDeadline?.cancel(); deadline?.cancel(); poll?.cancel()
    pauseDiscovery(); disconnect()
    scope.launch { cleanUnusedToken(); if (!issuing && !cleaning && !finishing) scope.cancel() }
  }

  private val discovery = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      scope.launch {
        if (stopped || phase != Phase.Scanning) return@launch
        val found = result.scanRecord?.deviceName ?: return@launch
        val entry = Nearby(result.device, found, result.rssi)
        // A repeat hit for the same device replaces the old entry with the fresh RSSI and moves it
        // to the end of the list.
        nearby = nearby.filterNot { it.device == entry.device } + entry
        if (found == target) select(entry)
      }
    }
    override fun onScanFailed(errorCode: Int) { scope.launch { scanning = false; error = "无法启动蓝牙搜索，请重新开启蓝牙后重试。" } }
  }

  // Each callback forwards the reporting client, so the handlers can drop events from clients that
  // are no longer active.
  private val callback = object : BlufiCallback() {
    override fun onGattPrepared(value: BlufiClient, status: Int, gatt: BluetoothGatt?) {
      scope.launch { onGattPreparedResult(value, status) }
    }
    override fun onNegotiateSecurityResult(value: BlufiClient, status: Int) {
      scope.launch { this@DeviceProvisioner.onNegotiateSecurityResult(value, status) }
    }
    override fun onDeviceScanResult(value: BlufiClient, status: Int, results: List<BlufiScanResult>?) {
      scope.launch { onWifiScanResult(value, status, results) }
    }
    override fun onPostCustomDataResult(value: BlufiClient, status: Int, data: ByteArray?) {
      scope.launch { writeAccountResult(value, data, status) }
    }
    override fun onPostConfigureParams(value: BlufiClient, status: Int) {
      scope.launch { onPostConfigureParamsResult(value, status) }
    }
    override fun onReceiveCustomData(value: BlufiClient, status: Int, data: ByteArray?) {
      scope.launch { receiveCustomData(value, status, data) }
    }
    override fun onError(value: BlufiClient, errCode: Int) { scope.launch { onConnectionError(value, errCode) } }
  }
}
