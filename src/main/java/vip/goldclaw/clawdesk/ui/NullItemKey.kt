package vip.goldclaw.clawdesk.ui

/**
 * Maps every item to null, whatever is passed.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
