/*
 * Adapts a key function on items to an index-based one through items[index].
 */
package vip.goldclaw.clawdesk.ui

private class BrainGraphLegendKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
