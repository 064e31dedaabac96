package vip.goldclaw.clawdesk.ui

/** Maps an item index to the key of the caption line at that position. */
class CaptionsItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
