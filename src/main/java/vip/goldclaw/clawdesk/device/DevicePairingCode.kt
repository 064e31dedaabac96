package vip.goldclaw.clawdesk.device

import java.net.URI

import vip.goldclaw.clawdesk.net.Api

/**
 * Reads scanned pairing codes and checks the values sent to a device while
 * pairing it.
 */
internal object DevicePairingCode {
    /** Accepts either parameter order. The byte ceiling is checked before
     * matching. */
    private val code = Regex(
        """(?:exampleapp://provision|https://devices[.]example/device/provision/)""" +
            """\?(?:v=1&device=(GCLAW_[0-9a-f]{12})|device=(GCLAW_[0-9a-f]{12})&v=1)""",
    )

    fun deviceName(payload: String): String? {
        // Counts encoded bytes, not characters, and rejects long input before the regex runs.
        if (payload.toByteArray().size > 128) return null
        val match = code.matchEntire(payload) ?: return null

        // Only the group for the matched parameter order is non-empty.
        // "device=GCLAW_0123456789ab&v=1" fills the second group.
        return match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
    }

    /** Builds the AT+OTA command for the fixed OTA endpoint; [base] must be that
     * host's backend root and [token] a device token. */
    fun otaPayload(base: String, token: String): ByteArray {
        val uri = URI(base)
        val ota = "https://devices.example/_backend/api/device/xiaozhi/ota"
        // The token is sent to the fixed OTA URL, so base must be exactly that host's /_backend
        // root; a trailing slash is allowed. Any mismatch throws IllegalArgumentException.
        require(
            uri.scheme == "https" &&
                uri.host == "devices.example" &&
                (uri.port == -1 || uri.port == 443) &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.path.trimEnd('/') == "/_backend",
        )
        // Exactly 48 lowercase hex digits, so nothing else can be spliced into the command.
        require(token.matches(Regex("gcdev_[0-9a-f]{48}")))

        return "AT+OTA=$ota?token=$token".toByteArray()
    }

    /**
     * True only when the issued device is unrevoked and has been used at least once.
     */
    fun accountConnected(devices: List<Api.MyDevice>, issuedId: String): Boolean =
        devices.any { device -> device.id == issuedId && device.revokedAt == null && device.lastUsedAt != null }

    fun validWifi(name: String, ssid: String, password: String): Boolean {
        val passwordBytes = password.toByteArray().size

        // Follows WPA rules: empty for an open network, a passphrase of 8–63 bytes, or a 64-digit
        // hex key. The name is counted in characters after trimming.
        return name.trim().length in 1..100 &&
            ssid.toByteArray().size in 1..32 &&
            (
                password.isEmpty() ||
                    passwordBytes in 8..63 ||
                    passwordBytes == 64 && password.matches(Regex("[0-9a-fA-F]{64}"))
                )
    }
}
