/*
 * Reacts to BLE connection changes of the current provisioning client, and ignores other clients,
 * stopped sessions and an already confirmed connection.
 */
package vip.goldclaw.clawdesk.device

import android.bluetooth.BluetoothProfile
import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import vip.goldclaw.clawdesk.device.DeviceProvisioner.Phase

internal fun DeviceProvisioner.connectionStateChange(connection: BlufiClient, status: Int, newState: Int) {
    if (client !== connection || stopped || phase == Phase.Connected) return
    if (status == BlufiCallback.STATUS_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) return
    // Losing the link after Wi-Fi was sent is expected, so only the message changes.
    if (phase == Phase.Provisioning && configuring) message = "设备正在联网，等待服务器确认…"
    else fail("蓝牙连接已断开，请让设备重新进入配网模式后重试。")
}
