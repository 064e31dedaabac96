/*
 * Key function that ignores its argument and returns null for every item.
 */
package vip.goldclaw.clawdesk.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
