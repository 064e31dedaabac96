/*
 * Asks the payment API to cancel an expired subscription, and any exception reaches the caller.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun cancelExpiredSub() {
    PaymentApi.cancelExpiredSubscription()
}
