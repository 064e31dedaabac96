/*
 * Ends a failed Bluetooth scan and shows an error unless provisioning was stopped.
 */
package vip.goldclaw.clawdesk.device

internal fun DeviceProvisioner.scanFailed() {
    scanning = false
    if (!stopped) error = "蓝牙搜索未成功，请稍候重新搜索。"
}
