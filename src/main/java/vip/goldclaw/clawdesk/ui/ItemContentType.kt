/*
 * Reads the item at the index, then reports null as its content type.
 */
package vip.goldclaw.clawdesk.ui

private class ItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
