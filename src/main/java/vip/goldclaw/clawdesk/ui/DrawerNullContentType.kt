package vip.goldclaw.clawdesk.ui

/** LazyListScope.items 默认的 `{ null }`，恒返回 null。 */
internal object DrawerNullContentType : (Any?) -> Any? {
    /**
     * Always null, so every row shares one content type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
