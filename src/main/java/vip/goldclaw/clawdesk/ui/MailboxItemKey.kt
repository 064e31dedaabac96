/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** 按下标取出邮件，交给 key 函数算出这一行的 key。 */
internal class MailboxItemKey(
    private val key: (index: Int, Api.MailItem) -> Any,
    private val items: List<Api.MailItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
