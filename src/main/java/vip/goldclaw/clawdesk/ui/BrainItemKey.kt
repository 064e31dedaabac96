/*
 * Builds each row's key by passing the index and its page to the supplied key function.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** 百科目录行的 key：按下标取出页面后交给调用方的 key 函数。 */
class BrainItemKey(
    private val key: (Int, Api.BrainPage) -> Any,
    private val items: List<Api.BrainPage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
