package vip.goldclaw.clawdesk.ui

// LazyColumn 条目 key：按下标取条目，再交给 key 求值。
internal class DrawerItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
