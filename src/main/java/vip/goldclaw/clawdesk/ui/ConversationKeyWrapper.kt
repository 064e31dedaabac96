/*
 * Turns a per-conversation key function into an index lookup whose result must be non-null.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

class ConversationKeyWrapper(
    private val key: (Api.Conversation) -> Any,
    private val items: List<Api.Conversation>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
