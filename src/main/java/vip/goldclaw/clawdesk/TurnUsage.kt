/*
 * Turns one reply's usage counts into caption strings. The billed pair replaces the raw pair as a
 * whole whenever either billed value is positive.
 */
package vip.goldclaw.clawdesk

/**
 * 一次会话回复的用量，输入/输出/总数拼成一个 UI 模型。
 *
 * [billedInput]/[billedOutput] 是按算力折算后的字段，存在时显示优先用它们，
 * 否则退回原始的 [input]/[output]。
 */
data class TurnUsage(
    val input: Int? = null,
    val output: Int? = null,
    val total: Int? = null,
    /** 本月累计 */
    val monthTotal: Int? = null,
    val billedInput: Int? = null,
    val billedOutput: Int? = null,
) {
    /** 无任何用量信号 */
    val isEmpty: Boolean
        get() = (input ?: 0) <= 0 && (output ?: 0) <= 0 && (total ?: 0) <= 0
            && (billedInput ?: 0) <= 0 && (billedOutput ?: 0) <= 0

    /** 折算值可用时显示折算字段，否则退回原始 token */
    private val hasBilled: Boolean
        get() = (billedInput ?: 0) > 0 || (billedOutput ?: 0) > 0

    /** 输入文案；无正数时为 null */
    val inputCaption: String?
        get() {
            // Once any billed value is positive, the raw input is ignored, so billedOutput=5 with
            // billedInput=null gives no input caption even when input is set.
            val n = if (hasBilled) billedInput else input
            return n?.let { if (it > 0) "输入 ${ComputeFormat.wan(it)}算力" else null }
        }

    /** 输出及本次合计文案；无输出时退回 [total]，都没有时为 null */
    val outputCaption: String?
        get() {
            val out = if (hasBilled) billedOutput else output
            if (out ?: 0 > 0) {
                val outText = ComputeFormat.wan(out!!)
                // The per-turn figure is output plus input, with negative input floored at 0:
                // billed output 3000 and billed input 2000 give 本次 from 5000.
                val inputText = ComputeFormat.wan(out!! + kotlin.math.max((if (hasBilled) billedInput else input) ?: 0, 0))
                return "输出 $outText · 本次 ${inputText}算力"
            }
            val t = total
            return if (t ?: 0 > 0) "本次 ${ComputeFormat.wan(t!!)}算力" else null
        }
}
