/*
 * Shared observable navigation state for the purchase page. open() stores a target plan and a
 * top-up flag, and close() clears them. notePaid() increments paidGeneration so observers can
 * react to each completed payment.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 购买页的外部入口（单一来源）：open() 设定要打开的目标，close() 清除。
 *
 * plan  : 目标套餐 id。
 * focusTopup: 是否跳到充值区。
 */
object PurchaseNav {
    data class Target(val plan: String? = null, val focusTopup: Boolean = false)
    var target by mutableStateOf<Target?>(null)
        private set
    fun open(plan: String? = null, focusTopup: Boolean = false) { target = Target(plan, focusTopup) }
    fun close() { target = null }

    /**
     * 支付成功计数：每次 notePaid() 加一，订阅方据其变化感知新的支付完成。
     */
    var paidGeneration by mutableIntStateOf(0)
        private set
    fun notePaid() { paidGeneration++ }
}
