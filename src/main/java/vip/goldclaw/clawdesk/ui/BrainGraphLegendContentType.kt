/*
 * Adapts a contentType function on items to an index-based one through items[index].
 */
package vip.goldclaw.clawdesk.ui

private class BrainGraphLegendContentType(private val contentType: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
