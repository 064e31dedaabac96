/*
 * Reads the chat message at the index, then always returns a null content type.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.ChatMsg

private class MessageContentType(
    private val items: List<ChatMsg>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
