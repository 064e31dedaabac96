/*
 * Orders BluFi scan results so the strongest signal comes first, by comparing RSSI with the
 * arguments swapped.
 */
package vip.goldclaw.clawdesk.device

import blufi.espressif.response.BlufiScanResult

internal class RssiDescendingComparator : Comparator<BlufiScanResult> {
    override fun compare(o1: BlufiScanResult, o2: BlufiScanResult): Int = o2.rssi.compareTo(o1.rssi)
}
