/*
 * Creates a top-up order from the package's id and does not catch any exception.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun buyTopup(pkg: PaymentApi.TopupPackage): PaymentApi.CreatedOrder =
    PaymentApi.createTopupOrder(pkg.id)
