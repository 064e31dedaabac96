/*
 * Maps a grid index to a key by applying key to items[index].
 */
package vip.goldclaw.clawdesk.ui

internal class FolderGridKey(
    private val key: (FileFolder) -> Any,
    private val items: List<FileFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
