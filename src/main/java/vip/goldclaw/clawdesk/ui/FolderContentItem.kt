/*
 * Adapts a list of remote files into a per-index renderer for a lazy list. The constructor
 * captures the list, the selection state and the callbacks, and invoke reads the file at the given
 * index each time it is composed.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vip.goldclaw.clawdesk.net.Api

// 选择模式下显示可勾选的文件行，否则显示可滑动删除的文件行。
class FolderContentItem(
    private val items: List<Api.RemoteFile>,
    private val dim: (Api.RemoteFile) -> Modifier,
    private val selecting: Boolean,
    private val area: String,
    private val onOpen: (Api.RemoteFile) -> Unit,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
    private val onSwipeDelete: (Api.RemoteFile) -> Unit,
    private val onEnterSelect: (Api.RemoteFile) -> Unit,
) {
    /**
     * The scope argument is not used. The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // dim supplies the outer modifier for each file, so both row variants share its styling.
        Box(modifier = dim(file), contentAlignment = Alignment.TopStart) {
            if (selecting) {
                // The checked state is looked up by file id, so files that share an id show the
                // same state.
                FileRow(
                    file,
                    area,
                    onOpen,
                    true,
                    true,
                    selected.contains(file.id),
                    onToggle,
                )
            } else {
                // Outside selection mode, the swipeable row's content can still open the file or
                // enter selection mode through onEnterSelect.
                SwipeToDeleteRow(file = file, onDelete = onSwipeDelete) {
                    FolderRowContent(
                        file = file,
                        area = area,
                        onOpen = onOpen,
                        onEnterSelect = onEnterSelect,
                    )
                }
            }
        }
    }
}
