/*
 * Returns a null content type for every clarification index, after reading the item at that index.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.ClarificationItem

private class ClarificationContentType(
    private val items: List<ClarificationItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
