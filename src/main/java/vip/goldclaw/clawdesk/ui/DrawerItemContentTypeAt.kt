/*
 * Turns a per-item content-type function into one keyed by item index.
 */
package vip.goldclaw.clawdesk.ui

internal class DrawerItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
