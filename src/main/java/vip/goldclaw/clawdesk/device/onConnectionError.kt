/*
 * Handles BluFi connection errors, but only for the active client, so callbacks from a stale
 * connection are ignored.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiClient
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.onConnectionError(
    connection: BlufiClient,
    errCode: Int,
) {
    if (!active(connection)) return
    when {
        // Code 11 during the Wifi phase only stops the scan and its timeout and keeps the session;
        // any other code, or any other phase, fails provisioning.
        errCode == 11 && phase == Phase.Wifi -> {
            wifiDeadline?.cancel()
            scanningWifi = false
            wifiMessage = "搜索未成功，可重试或手动输入网络名称。"
        }

        else -> fail("设备未接受配网信息，请重新进入配网模式。")
    }
}
