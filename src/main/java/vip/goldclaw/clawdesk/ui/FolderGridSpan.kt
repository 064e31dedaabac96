/*
 * Converts a per-folder span function into an index-based one, resolving each index through items.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FolderGridSpan(
    private val span: (LazyGridItemSpanScope, FileFolder) -> GridItemSpan,
    private val items: List<FileFolder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
