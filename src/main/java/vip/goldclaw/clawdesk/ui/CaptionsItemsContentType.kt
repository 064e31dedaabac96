/*
 * Maps a lazy-list index to its item's content type through the given function.
 */
package vip.goldclaw.clawdesk.ui

class CaptionsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
