package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.goldclaw.clawdesk.cards.LivePageSummary

/** 网页卡片段「已固定」行的组合（绑定全部入参） */
internal class DrawerPinnedItemContent(
    private val items: List<LivePageSummary>,
    private val onPick: (LivePageSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // Rebuilt only when this slot shows a different page.
        val onUnpin = remember(it) { DrawerPinnedAction(it) }
        // Kept across item changes; rebuilt only when onPick changes.
        val onPickItem = remember(onPick) { DrawerPinPick(onPick) }
        LivePinnedRow(it, onUnpin, onPickItem)
    }
}
