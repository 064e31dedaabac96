/*
 * Forwards each DeviceAccounts call directly to the matching backend Api request.
 */
package vip.goldclaw.clawdesk.device

import vip.goldclaw.clawdesk.net.Api

/** The binding of [DeviceAccounts] to the backend [Api]. */
internal object BackendDeviceAccounts : DeviceAccounts {
    override suspend fun list(): List<Api.MyDevice> = Api.myDevices()

    override suspend fun issue(name: String, replacing: String?) = Api.issueDevice(name, replacing)

    override suspend fun revoke(id: String) {
        // Whatever revokeDevice returns is discarded, so revoke yields Unit.
        Api.revokeDevice(id)
    }
}
