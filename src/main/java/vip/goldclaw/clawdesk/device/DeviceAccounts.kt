package vip.goldclaw.clawdesk.device

import vip.goldclaw.clawdesk.net.Api

/**
 * The provisioning flow's access to a signed-in account's devices. Callers
 * bind against this signature, never against whoever implements it.
 */
interface DeviceAccounts {
    suspend fun list(): List<Api.MyDevice>

    /**
     * A null replacing issues the device without naming one to replace.
     */
    suspend fun issue(name: String, replacing: String?): Api.IssuedDevice

    suspend fun revoke(id: String)
}
