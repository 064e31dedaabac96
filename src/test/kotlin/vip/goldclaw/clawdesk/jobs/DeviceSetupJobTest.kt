/*
 * Runs device setup through the UI against Robolectric's Bluetooth. The seeded permissions and
 * enabled adapter let the flow start, and a scan result is injected into every LE scan callback
 * the app has registered. After the device is picked, a network chosen and a password entered,
 * submitting must show the official-server refusal, since the app's base URL is the test server's.
 * No device may be issued.
 */
package vip.goldclaw.clawdesk.jobs

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.Prefs

/**
 * 我的设备 → 添加新设备 finds the stand-in BluFi device over the (shadow) BLE scan, opens the secure link and
 * lists the Wi-Fi networks the device sees; sending is refused against a server other than the official one.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSetupJobTest : JobTest() {
    private val name = "GCLAW_0123456789ab"

    override fun seed() {
        // Both scan and connect permissions and an enabled adapter are set before the app starts,
        // so 添加新设备 can become enabled.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    }

    @Test fun findsTheDeviceAndReadsItsNetworks() {
        openFromDrawer("我的设备")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("添加新设备") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("添加新设备").performClick()
        waitForText("附近设备")
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName(name) }
        // One advertising structure: a length byte that counts the type byte plus the name (19 for
        // this 18-character name), type 0x09 for the complete local name, then the name bytes.
        val ad = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        // parseFromBytes is called by reflection because it is not part of the public API.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, ad) as ScanRecord
        // The result goes to every registered scan callback, and it is delivered on the UI thread.
        compose.runOnUiThread {
            val result = ScanResult(device, 1, 1, 0, 255, 127, -50, 0, record, 0L)
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
        waitForText(name)
        compose.onNodeWithText(name).performScrollTo().performClick()
        waitForText("发送并安全确认")
        // The label writes Wi‑Fi with a non-breaking hyphen, so the text here must use that same
        // character.
        compose.onNodeWithText("请选择 Wi\u2011Fi").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("ClawOffice")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ClawHome").performClick()
        compose.onNodeWithText("密码").performScrollTo().performTextInput("clawhome88")
        compose.onNodeWithText("发送并安全确认").performScrollTo().performClick()
        waitForText("请使用钳多多正式服务器进行设备配网。")
        // Confirms the app still pointed at the test server when it refused, and that no device
        // was issued.
        check(Prefs.baseUrl == server.baseUrl)
        check(synchronized(server.lock) { user.devices.isEmpty() })
    }
}
