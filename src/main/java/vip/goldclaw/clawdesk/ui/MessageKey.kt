/*
 * Passes the index and the chat message at that index to the key function.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.ChatMsg

private class MessageKey(
    private val key: (Int, ChatMsg) -> Any,
    private val items: List<ChatMsg>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
