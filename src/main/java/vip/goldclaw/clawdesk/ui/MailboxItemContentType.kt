/*
 * Returns null for every index, so all rows share one content type.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** 不区分内容类型：所有行都是同一类（null）。 */
internal class MailboxItemContentType(
    private val items: List<Api.MailItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
