/*
 * Builds a list key from the index and the item stored there.
 */
package vip.goldclaw.clawdesk.ui

private class ItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
