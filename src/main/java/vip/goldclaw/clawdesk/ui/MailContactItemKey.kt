/*
 * Adapts a key function that takes an index and an element into a lookup by index alone.
 */
package vip.goldclaw.clawdesk.ui

/** 列表项 key：用下标和对应元素调用 key 函数。 */
class MailContactItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
