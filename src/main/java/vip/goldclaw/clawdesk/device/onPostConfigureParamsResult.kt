/*
 * Handles the device's reply to the posted Wi‑Fi parameters during Provisioning; success only
 * updates the message and leaves the phase unchanged.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiClient
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.onPostConfigureParamsResult(
    connection: BlufiClient,
    status: Int,
) {
    if (!active(connection) || phase != Phase.Provisioning) return
    if (status != 0) {
        fail("Wi‑Fi 信息发送失败，请重新配网。")
    } else {
        message = "设备正在联网，请保持本页打开…"
    }
}
