/*
 * Maps a list index to the content type of the item at that index.
 */
package vip.goldclaw.clawdesk.ui

private class InfoCardItemContentType(
    private val contentType: (ChatId) -> Any?,
    private val items: List<ChatId>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
