/*
 * Checks DevicePairingCode's parsing and payload rules with fixed strings and no Android setup.
 * deviceName must accept a provisioning QR in either its custom-scheme or its https form, with v
 * and device in either order, and must return null for anything else. otaPayload must build one
 * exact AT+OTA command from an accepted backend base and a token, and must throw otherwise.
 * validWifi applies the WPA length rules to passphrases and SSIDs, and also requires a device name
 * that is not blank.
 */
package vip.goldclaw.clawdesk.device

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DevicePairingCodeTest {
    /**
     * The expected name is GCLAW_ followed by exactly 12 lowercase hex digits. Each refusal case
     * below breaks one part of that name or of the URL around it.
     */
    private val name = "GCLAW_0123456789ab"

    @Test fun bothQrFormsInEitherParameterOrderGiveTheDeviceName() {
        assertEquals(name, DevicePairingCode.deviceName("exampleapp://provision?v=1&device=$name"))
        assertEquals(name, DevicePairingCode.deviceName("exampleapp://provision?device=$name&v=1"))
        assertEquals(name, DevicePairingCode.deviceName("https://devices.example/device/provision/?v=1&device=$name"))
        assertEquals(name, DevicePairingCode.deviceName("https://devices.example/device/provision/?device=$name&v=1"))
    }

    @Test fun otherCodesAreRefused() {
        for (code in listOf(
            "exampleapp://provision?v=2&device=$name", // other version
            "exampleapp://provision?v=1&device=GCLAW_0123456789AB", // upper-case hex
            "exampleapp://provision?v=1&device=GCLAW_0123456789a", // 11 hex digits
            "https://evil.example/device/provision/?v=1&device=$name", // other host
            "http://devices.example/device/provision/?v=1&device=$name", // not https
            "exampleapp://provision?v=1&device=$name&x=1", // trailing parameter
        )) assertNull(code, DevicePairingCode.deviceName(code))
    }

    @Test fun otaLineGoesOnlyToTheFixedBackendWithAWellFormedToken() {
        // A well-formed token is gcdev_ followed by 48 lowercase hex digits, built from 24 repeats
        // of a two-character pair.
        val token = "gcdev_" + "0a".repeat(24)
        val line = "AT+OTA=https://devices.example/_backend/api/device/xiaozhi/ota?token=$token"
        assertArrayEquals(line.toByteArray(), DevicePairingCode.otaPayload("https://devices.example/_backend", token))
        // An explicit default port 443 and a trailing slash must produce the same line as the
        // plain base.
        assertArrayEquals(line.toByteArray(), DevicePairingCode.otaPayload("https://devices.example:443/_backend/", token))
        for (base in listOf(
            "http://127.0.0.1:8080", "http://devices.example/_backend", "https://devices.example/other",
            "https://user@devices.example/_backend", "https://devices.example/_backend?x=1",
        )) assertTrue(base, runCatching { DevicePairingCode.otaPayload(base, token) }.isFailure)
        // Each bad token breaks one rule: upper-case hex, 47 digits instead of 48, or an extra
        // query parameter tacked on.
        for (bad in listOf("gcdev_" + "0A".repeat(24), "gcdev_" + "0".repeat(47), "$token&x=1"))
            assertTrue(bad, runCatching { DevicePairingCode.otaPayload("https://devices.example/_backend", bad) }.isFailure)
    }

    @Test fun wifiSettingsFollowWpaRules() {
        assertTrue(DevicePairingCode.validWifi("客厅", "ClawHome", "")) // open network
        assertTrue(DevicePairingCode.validWifi("客厅", "ClawHome", "12345678"))
        // A 64-character passphrase counts only when every character is hex, and mixed case is
        // accepted.
        assertTrue(DevicePairingCode.validWifi("客厅", "ClawHome", "aB".repeat(32))) // 64 hex digits
        assertFalse(DevicePairingCode.validWifi("客厅", "ClawHome", "1234567")) // too short
        assertFalse(DevicePairingCode.validWifi("客厅", "ClawHome", "g".repeat(64))) // 64 non-hex
        assertFalse(DevicePairingCode.validWifi("  ", "ClawHome", "12345678")) // blank name
        // Each of these characters takes three bytes in UTF-8, so twelve of them make 36 bytes,
        // past the 32-byte SSID limit although the string looks short.
        assertFalse(DevicePairingCode.validWifi("客厅", "无线网络无线网络无线网络", "12345678")) // SSID of 36 bytes
        assertFalse(DevicePairingCode.validWifi("客厅", "", "12345678"))
    }
}
