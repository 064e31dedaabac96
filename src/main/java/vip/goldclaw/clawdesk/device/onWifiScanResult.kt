/*
 * Turns a BluFi Wi‑Fi scan reply into the offered network names, ignoring stale or out-of-phase
 * callbacks and always clearing the scan timeout and busy flag first.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.BlufiClient
import blufi.espressif.response.BlufiScanResult
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.onWifiScanResult(
    connection: BlufiClient,
    status: Int,
    results: List<BlufiScanResult>?,
) {
    if (!active(connection) || phase != Phase.Wifi) return
    wifiDeadline?.cancel()
    scanningWifi = false
    if (status == 0) {
        // Null results count as empty; names are sorted strongest first, blanks and SSIDs over 32
        // UTF-8 bytes are dropped, and duplicates keep the strongest, e.g. [Home -70, Home -40]
        // gives [Home].
        val names =
            (results ?: emptyList())
                .sortedWith(RssiDescendingComparator())
                .mapNotNull { it.ssid?.takeIf { ssid -> ssid.isNotEmpty() && ssid.toByteArray(Charsets.UTF_8).size <= 32 } }
                .distinct()
        networks = names
        // A null message shows the list; an empty list prompts a new search or manual entry.
        wifiMessage = if (networks.isEmpty()) "暂未找到 Wi‑Fi，可重新搜索或手动输入。" else null
    } else {
        wifiMessage = "搜索未成功，可重试或手动输入网络名称。"
    }
}
