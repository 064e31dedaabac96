package vip.goldclaw.clawdesk.ui

// items() 的默认 contentType:对任何项都返回 null
private object BrainGraphLegendDefaultKey : (Any?) -> Any? {
    /**
     * With null returned, every item falls into the same content type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
