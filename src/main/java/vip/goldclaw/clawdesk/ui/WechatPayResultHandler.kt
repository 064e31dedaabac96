/*
 * Payment-result callback that always clears the order's paying flag, then either reloads the
 * payment bundle in the given scope or shows a retry notice.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.net.PaymentApi

internal class WechatPayResultHandler(
    private val scope: CoroutineScope,
    private val paying: MutableState<Map<String, Boolean>>,
    private val notice: MutableState<String?>,
    private val context: Context,
    private val payingOrder: PayingOrder,
    private val loading: MutableState<Boolean>,
    private val orders: MutableState<List<PaymentApi.Order>>,
) : (Boolean) -> Unit {
    override fun invoke(paid: Boolean) {
        val order = payingOrder
        // A new map is assigned rather than the old one mutated, so the state holder sees a
        // change; the entry stays, set to false.
        paying.value = paying.value + (order.id to false)
        if (paid) {
            scope.launch {
                loadPaymentBundle(context, loading, orders, notice)
            }
        } else {
            notice.value = "支付未完成，请重试"
        }
    }
}
