/*
 * Revokes a device record through the accounts service by its id.
 */
package vip.goldclaw.clawdesk.device

import vip.goldclaw.clawdesk.net.Api

internal suspend fun DeviceProvisioner.revokeUnusedToken(record: Api.MyDevice) {
    accounts.revoke(record.id)
}
