package vip.goldclaw.clawdesk.ui

/** 按下标取出列表项并交给 key 函数 */
class BrainItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws if i is outside items.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
