/*
 * Fetches the order list and returns null on any failure, so null is distinct from an empty list.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun loadOrders(): List<PaymentApi.Order>? = runCatching { PaymentApi.orders() }.getOrNull()
