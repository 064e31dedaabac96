/*
 * Asks the payment backend for a native prepay, using the given order's id.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

/** 原生预下单:获取 code_url。 */
internal suspend fun nativePrepayRequest(order: PayingOrder): PaymentApi.NativePrepay {
    return PaymentApi.nativePrepay(order.id)
}
