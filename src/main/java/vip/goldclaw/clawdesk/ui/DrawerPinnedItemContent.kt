/*
 * Draws the drawer's pinned live-page rows. The lazy list supplies an index, the row's summary is
 * taken from items, and LivePinnedRow shows the title, a badge for unseen content and an unpin
 * button. Tapping the row hands the summary to onPick, and the button calls
 * LivePageCenter.setPinned with false.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.LivePageSummary

/** 网页卡片段「已固定」行的组合（绑定全部入参） */
internal class DrawerPinnedItemContent(
    private val items: List<LivePageSummary>,
    private val onPick: (LivePageSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // Remembering the lambda with the summary as its key ties each row's unpin action to the
        // page that row shows.
        val onUnpin: () -> Unit = remember(it) { { LivePageCenter.setPinned(it, false) } }
        // The forwarding lambda stays the same until onPick itself changes.
        val onPickItem: (LivePageSummary) -> Unit = remember(onPick) { { page -> onPick(page) } }
        LivePinnedRow(it, onUnpin, onPickItem)
    }
}

/** 抽屉里一条已固定的实时页面：点按打开，右侧可取消固定。 */
@Composable
internal fun LivePinnedRow(page: LivePageSummary, onUnpin: () -> Unit, onPick: (LivePageSummary) -> Unit) {
    val c = Claw.colors
    androidx.compose.foundation.layout.Row(
        androidx.compose.ui.Modifier
            .fillMaxWidth()
            .clickable { onPick(page) }
            .padding(start = 22.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Weight 1f lets the title fill the remaining width, so the badge and the button stay
        // visible when a title is long.
        Text(page.title, color = c.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = androidx.compose.ui.Modifier.weight(1f))
        // The badge appears only while hasUnseen is true, and otherwise no space is left for it.
        if (page.hasUnseen) Text("新", color = c.badge, fontSize = 12.sp)
        TextButton(onClick = onUnpin) { Text("取消固定", color = c.ink3, fontSize = 12.sp) }
    }
}
