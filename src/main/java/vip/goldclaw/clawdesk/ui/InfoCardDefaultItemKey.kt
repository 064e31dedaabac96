/*
 * A function object that returns null for any item it receives.
 */
package vip.goldclaw.clawdesk.ui

private object InfoCardDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
