/*
 * Drives DeviceProvisioner through a Robolectric Bluetooth device and a logging BluFi client,
 * recording every call in one shared steps list. Accounts fakes the backend's device accounts and
 * LoggingClient records each BluFi call before delegating, so a test can assert the exact order of
 * issue, post, configure and revoke. Each test builds a provisioner, selects a nearby device,
 * settles the main looper so the client's answers arrive, fills in Wi‑Fi and submits.
 * Dispatchers.Unconfined runs the provisioner's coroutines inline, so their effects show as soon
 * as the looper is idle.
 */
package vip.goldclaw.clawdesk.device

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiConfigureParams
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/** Drives DeviceProvisioner through the stand-in BluFi device (stubs/blufi). */
@RunWith(RobolectricTestRunner::class)
class DeviceProvisionerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val steps = mutableListOf<String>()
    /**
     * This is the same token that Accounts.issue returns, so the expected AT+OTA line can be
     * written out in full.
     */
    private val token = "gcdev_" + "ab".repeat(24)

    /**
     * issue records its arguments before it may throw, so a failed issue still shows in steps. On
     * success it adds a device with id new-1, which list then returns.
     */
    private class Accounts(private val steps: MutableList<String>, val issueError: Exception? = null) : DeviceAccounts {
        val devices = mutableListOf<Api.MyDevice>()
        // Returns a copy, so the list handed out does not change when the test later edits
        // devices.
        override suspend fun list(): List<Api.MyDevice> = devices.toList()
        override suspend fun issue(name: String, replacing: String?): Api.IssuedDevice {
            steps += "issue $name replacing=$replacing"
            issueError?.let { throw it }
            val device = Api.MyDevice("new-1", name, "2026-12-16T08:00:00Z", null, null)
            devices += device
            return Api.IssuedDevice(device, "gcdev_" + "ab".repeat(24))
        }
        override suspend fun revoke(id: String) { steps += "revoke $id" }
    }

    /** The stand-in device, logging each call the provisioner makes. */
    private class LoggingClient(context: Context, device: BluetoothDevice, val steps: MutableList<String>) :
        BlufiClient(context, device) {
        override fun connect() { steps += "connect"; super.connect() }
        override fun negotiateSecurity() { steps += "negotiate"; super.negotiateSecurity() }
        override fun requestDeviceWifiScan() { steps += "scan wifi"; super.requestDeviceWifiScan() }
        /**
         * Logs the payload decoded as text, so the OTA command can be compared as a plain string.
         */
        override fun postCustomData(data: ByteArray?) { steps += "post ${data?.decodeToString()}"; super.postCustomData(data) }
        override fun configure(params: BlufiConfigureParams) {
            steps += "configure ${params.staSSIDBytes.decodeToString()}/${params.staPassword}"
            super.configure(params)
        }
    }

    private fun nearby(name: String): DeviceProvisioner.Nearby {
        // The permission is granted before the remote device is created and named, so the
        // Bluetooth calls on it are allowed.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(name)
        // -50 is the signal strength reported with the device.
        return DeviceProvisioner.Nearby(device, name, -50)
    }

    /**
     * The base lambda decides which server the provisioner sees; one test passes a non-official
     * address to check that it is refused.
     */
    private fun provisioner(accounts: DeviceAccounts, replacing: Api.MyDevice? = null, base: String = "https://devices.example/_backend") =
        DeviceProvisioner(context, replacing, accounts, { LoggingClient(context, it, steps) }, { base }, Dispatchers.Unconfined)

    /**
     * Runs everything queued on the main looper, which is where the BluFi client's answers are
     * delivered.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** Selects [name], lets the device answer, and fills in the Wi-Fi form. */
    private fun toWifi(p: DeviceProvisioner, name: String = "GCLAW_0123456789ab", password: String = "clawhome88") {
        p.select(nearby(name))
        // Settling here lets the device's connect, negotiation and scan results arrive before the
        // form is filled in.
        settle()
        p.ssid = "ClawHome"
        p.password = password
    }

    @Test fun stepsRunInOrderAndTheReplacedDeviceIsRevokedAfterConfirmation() {
        val old = Api.MyDevice("old-7", "客厅", "2026-01-01T00:00:00Z", null, "2026-02-01T00:00:00Z")
        val accounts = Accounts(steps)
        val p = provisioner(accounts, replacing = old)
        toWifi(p)
        assertEquals(DeviceProvisioner.Phase.Wifi, p.phase)
        assertEquals(listOf("ClawHome", "ClawOffice", "Cafe-Guest"), p.networks)
        p.submit()
        settle()
        assertEquals("正在等待设备连接钳多多并确认账号…", p.message)
        // The device reaches the backend with its token (the stand-in device calls no address).
        accounts.devices.replaceAll { it.copy(lastUsedAt = "2026-12-16T08:01:00Z") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The issue call carries the old id, and revoke old-7 comes last: the replaced device is
        // revoked only after the new one has been confirmed.
        assertEquals(
            listOf(
                "connect", "negotiate", "scan wifi", "issue 客厅 replacing=old-7",
                "post AT+OTA=https://devices.example/_backend/api/device/xiaozhi/ota?token=$token",
                "configure ClawHome/clawhome88", "revoke old-7",
            ),
            steps,
        )
        assertEquals(DeviceProvisioner.Phase.Connected, p.phase)
        // The password field is cleared once provisioning has succeeded.
        assertEquals("", p.password)
    }

    @Test fun aRejectedWifiFailsAndRevokesTheUnusedToken() {
        val p = provisioner(Accounts(steps))
        // The test client rejects this password, which drives the provisioner to Failed.
        toWifi(p, password = "wrong-password")
        p.submit()
        settle()
        assertEquals(DeviceProvisioner.Phase.Failed, p.phase)
        assertEquals("Wi‑Fi 密码不正确，请重新配网。", p.error)
        // The token issued for new-1 is revoked because no device ever used it.
        assertEquals("revoke new-1", steps.last())
    }

    @Test fun oldFirmwareWithoutKeyOffersLegacyModeThatSkipsNegotiation() {
        val p = provisioner(Accounts(steps))
        // A name that is not GCLAW_ plus 12 hex digits leads to LegacyChoice instead of the normal
        // flow.
        toWifi(p, name = "CYBER_0001")
        assertEquals(DeviceProvisioner.Phase.LegacyChoice, p.phase)
        // Cleared so the assertion below sees only the calls made in legacy mode.
        steps.clear()
        p.useLegacyCompatibility()
        settle()
        assertEquals(DeviceProvisioner.Phase.Wifi, p.phase)
        // Legacy mode connects and scans but never sends negotiate.
        assertEquals(listOf("connect", "scan wifi"), steps)
    }

    @Test fun submitStopsOnAnotherServerOrAFailedIssue() {
        val other = provisioner(Accounts(steps), base = "http://127.0.0.1:8080")
        toWifi(other)
        other.submit()
        // No settle is needed, because submit sets the refusal at once. The phase stays Wifi so
        // the user can try again.
        assertEquals("请使用钳多多正式服务器进行设备配网。", other.error)
        assertEquals(DeviceProvisioner.Phase.Wifi, other.phase)
        assertTrue(steps.none { it.startsWith("issue") })

        steps.clear()
        // A 404 from issue is shown as the not-ready message, and the OTA command is never posted.
        val p = provisioner(Accounts(steps, ApiError(404, "NOT_FOUND", "not found")))
        toWifi(p)
        p.submit()
        settle()
        assertEquals(DeviceProvisioner.Phase.Failed, p.phase)
        assertEquals("设备服务暂未就绪，请稍后重试。", p.error)
        assertTrue(steps.none { it.startsWith("post") })
    }
}
