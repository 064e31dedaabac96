/*
 * Cancels an order by its id, and any exception reaches the caller uncaught.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun cancelOrder(order: PaymentApi.Order) {
    PaymentApi.cancelOrder(order.id)
}
