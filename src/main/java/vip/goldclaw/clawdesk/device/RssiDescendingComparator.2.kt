package vip.goldclaw.clawdesk.device

import vip.goldclaw.clawdesk.device.DeviceProvisioner.Nearby

private class RssiDescendingComparator : Comparator<Nearby> {
    /**
     * Arguments are swapped for strongest first, e.g. -40 before -70.
     */
    override fun compare(a: Nearby, b: Nearby): Int = compareValues(b.rssi, a.rssi)
}
