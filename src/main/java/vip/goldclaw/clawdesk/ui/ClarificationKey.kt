/*
 * Adapts a two-argument key function to an index-only one by looking up the clarification item.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.ClarificationItem

private class ClarificationKey(
    private val key: (Int, ClarificationItem) -> Any,
    private val items: List<ClarificationItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
