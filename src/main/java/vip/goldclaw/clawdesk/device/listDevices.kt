/*
 * Returns the account's devices by delegating to accounts.list() from the provisioner.
 */
package vip.goldclaw.clawdesk.device

import vip.goldclaw.clawdesk.net.Api

suspend fun DeviceProvisioner.listDevices(): List<Api.MyDevice> = accounts.list()
