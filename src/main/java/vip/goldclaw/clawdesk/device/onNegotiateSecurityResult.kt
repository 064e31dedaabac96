/*
 * Handles the security-negotiation result, the last step of Connecting before the Wi‑Fi phase.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiClient
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.onNegotiateSecurityResult(
    connection: BlufiClient,
    status: Int,
) {
    if (!active(connection) || phase != Phase.Connecting) return
    // Status -2001 from a device whose name starts with CYBER_ disconnects and offers the legacy
    // choice instead of failing; the same status from other names fails below.
    if (status == -2001 &&
        selected
            ?.name
            ?.startsWith("CYBER_") == true
    ) {
        deadline?.cancel()
        disconnect()
        phase = Phase.LegacyChoice
        message = "这台设备没有返回加密密钥。可重试连接，或选择旧固件兼容模式。"
        return
    }
    if (status != 0) {
        fail("配网连接验证失败，请重新连接设备。")
        return
    }
    // Success does the same as the legacy path in onGattPreparedResult: cancel the deadline, enter
    // Wifi, and scan.
    deadline?.cancel()
    phase = Phase.Wifi
    message = "选择设备要连接的 2.4 GHz Wi‑Fi。"
    scanWifi()
}
