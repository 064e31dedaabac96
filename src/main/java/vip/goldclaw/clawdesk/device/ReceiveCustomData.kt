/*
 * Maps short UTF-8 status strings that the device sends during provisioning either to a failure or
 * to a waiting message.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import kotlin.text.Charsets
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.receiveCustomData(connection: BlufiClient, status: Int, data: ByteArray?) {
    if (!active(connection) || phase != Phase.Provisioning || status != BlufiCallback.STATUS_SUCCESS) return
    // Null payloads and payloads over 128 bytes are dropped before decoding.
    if (data == null || data.size > 128) return
    // Server and OTA reports, even failures, only update the message, and unknown strings change
    // nothing.
    when (data.toString(Charsets.UTF_8)) {
        "WIFI_NETWORK_UNAVAILABLE" -> fail("设备找不到这个 Wi‑Fi，请确认它是 2.4 GHz 网络。")
        "WIFI_AUTH_FAILED" -> fail("Wi‑Fi 密码不正确，请重新配网。")
        "WIFI_IP_TIMEOUT", "WIFI_CONNECTION_TIMEOUT" -> fail("设备连接 Wi‑Fi 超时，请检查路由器。")
        "WIFI_CONNECTED", "OTA_CHECK_SUCCESS", "OTA_CHECK_FAILED",
        "SERVER_CONNECT_FAILED", "OTA_CHECK_TIMEOUT", "SERVER_CONNECT_SUCCESS",
        -> message = "正在等待设备连接钳多多并确认账号…"
    }
}
