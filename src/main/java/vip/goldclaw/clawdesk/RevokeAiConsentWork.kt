/*
 * Asks the server to revoke AI consent; any exception reaches the caller.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun revokeAiConsentWork() {
    Api.revokeAiConsent()
}
