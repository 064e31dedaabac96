/*
 * Key function that returns null for every item, whatever value it is given.
 */
package vip.goldclaw.clawdesk.ui

object CaptionsItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
