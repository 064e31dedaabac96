/*
 * Reacts to GATT preparation while Connecting: a nonzero status fails, legacy mode skips security
 * negotiation and starts the Wi‑Fi scan, and otherwise negotiation starts, with its result handled
 * in onNegotiateSecurityResult.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiClient
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.onGattPreparedResult(
    connection: BlufiClient,
    status: Int,
) {
    // Stale clients and callbacks outside Connecting are dropped, so a late callback cannot change
    // the current phase.
    if (!active(connection) || phase != Phase.Connecting) return
    if (status != 0) {
        fail("设备蓝牙服务未就绪，请重新进入配网模式。")
    } else if (legacy) {
        // The connect deadline is cancelled only when the flow leaves Connecting; on the
        // negotiation path it stays armed.
        deadline?.cancel()
        phase = Phase.Wifi
        message = "选择设备要连接的 2.4 GHz Wi‑Fi。"
        scanWifi()
    } else {
        message = "正在建立安全配网连接…"
        connection.negotiateSecurity()
    }
}
