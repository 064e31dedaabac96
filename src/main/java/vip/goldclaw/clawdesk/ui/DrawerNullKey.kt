package vip.goldclaw.clawdesk.ui

/** LazyListScope.items 默认的 `{ null }`，恒返回 null。 */
internal object DrawerNullKey : (Any?) -> Any? {
    /**
     * Always null, whatever the item, so rows are keyed by position.
     */
    override fun invoke(item: Any?): Any? = null
}
