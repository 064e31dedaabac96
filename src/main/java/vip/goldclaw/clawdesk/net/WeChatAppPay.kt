/*
 * Native WeChat payment entry that reports itself unavailable and never starts a payment.
 */
package vip.goldclaw.clawdesk.net

// 微信原生支付入口；当前不可用。
object WeChatAppPay {
    val available: Boolean get() = false
    fun pay(orderId: String): Boolean {
        // 不发起支付，始终返回 false。
        return false
    }
}
