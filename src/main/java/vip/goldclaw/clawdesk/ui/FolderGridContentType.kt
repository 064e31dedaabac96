/*
 * Turns a per-folder content type function into an index-based lookup over items.
 */
package vip.goldclaw.clawdesk.ui

internal class FolderGridContentType(
    private val contentType: (FileFolder) -> Any?,
    private val items: List<FileFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
