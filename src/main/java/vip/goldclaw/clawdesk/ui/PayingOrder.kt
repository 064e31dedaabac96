package vip.goldclaw.clawdesk.ui

/**
 * 正在支付的订单：微信支付页的输入。[amount] 为下单时的金额（预下单返回后以预下单为准）；
 * [viaAppPay] 为 true 时走微信 App 支付（没有二维码，只轮询订单状态）。
 */
data class PayingOrder(
    val id: String,
    val title: String,
    val amount: Double? = null,
    val viaAppPay: Boolean = false,
)
