/*
 * Renders the folder tile at a grid index, with its file count and an open callback.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class FolderGridFolderItem(
    private val items: List<FileFolder>,
    private val sorted: List<FileFolder>,
    private val counts: Map<FileFolder, Int>,
    private val onOpenFolder: (FileFolder) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val folder = items[index]
        // ALL shows the size of sorted. Any other folder uses its entry in counts, which defaults
        // to 0 when the folder is missing.
        val count = if (folder == FileFolder.ALL) sorted.size else (counts[folder] ?: 0)
        FolderTile(folder, count) { onOpenFolder(folder) }
    }
}
