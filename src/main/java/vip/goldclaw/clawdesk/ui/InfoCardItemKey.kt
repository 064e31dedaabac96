/*
 * Maps a list index to the Long key of the item there.
 */
package vip.goldclaw.clawdesk.ui

private class InfoCardItemKey(
    private val key: (ChatId) -> Long,
    private val items: List<ChatId>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
