package vip.goldclaw.clawdesk.ui

/** 思考过程的一个块:块号与是否已结束。 */
data class LiveThinkingBlock(val block: Int, val done: Boolean)
