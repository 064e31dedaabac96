/*
 * Checks the device's echo of the pending account bytes. On a match it wipes them, sends the Wi-Fi
 * parameters and polls the device list until the issued device shows as connected.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.writeAccountResult(connection: BlufiClient, data: ByteArray?, status: Int) {
    if (!active(connection) || phase != Phase.Provisioning || configuring) return
    val incoming = data ?: return
    val expected = pending ?: return
    // A mismatched echo is ignored and leaves pending unchanged.
    if (!incoming.contentEquals(expected)) return
    expected.fill(0)
    pending = null
    val params = parameters
    if (status != BlufiCallback.STATUS_SUCCESS || params == null) {
        fail("设备账号信息写入失败，请重新连接。")
        return
    }
    configuring = true; message = "正在把 Wi‑Fi 发给设备…"
    connection.configure(params)
    // The Wi-Fi parameters and the password are cleared right after being sent.
    parameters = null; password = ""
    // Poll every two seconds until the issued device reports as connected to the account.
    poll = scope.launch {
        if (stopped || phase != Phase.Provisioning) return@launch
        while (true) {
            try {
                val found = withContext(ioDispatcher) { listDevices() }
                if (issued?.id?.let { DevicePairingCode.accountConnected(found, it) } == true) {
                    confirmAccount(); break
                }
            } catch (_: Exception) {}
            delay(2_000)
            // Stopping or leaving provisioning ends the loop only after the current delay.
            if (stopped || phase != Phase.Provisioning) break
        }
    }
}
