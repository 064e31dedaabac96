/*
 * Animates the list to the anchor item; any exception thrown while scrolling is discarded.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToAnchor(listState: LazyListState, anchorIndex: Int) {
    runCatching { listState.animateScrollToItem(anchorIndex) }
}
