/*
 * Does the same as ContentTypeWrapper but is fixed to conversations: index i yields
 * contentType(items[i]).
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

class ConversationContentTypeWrapper(
    private val contentType: (Api.Conversation) -> Any?,
    private val items: List<Api.Conversation>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
