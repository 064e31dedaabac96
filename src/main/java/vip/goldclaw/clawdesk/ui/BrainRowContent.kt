/*
 * Draws one row of the page directory in a lazy list. It looks up the page at the given index and
 * shows its title above a summary of at most two lines. A tap passes that page to onOpen through
 * an OpenBrainPageAction. Whether a divider follows is decided by the overview's page count, not
 * by the size of items.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.net.Api

/** 百科目录的一行：标题、类型与摘要，点击打开该页面。 */
class BrainRowContent(
    private val items: List<Api.BrainPage>,
    private val onOpen: (Api.BrainPage) -> Unit,
    private val overview: Api.BrainOverview,
    private val colors: ClawColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Keyed on onOpen and the page, so the click action is rebuilt only when either of them
        // changes.
        val openPage = remember(onOpen, p) { OpenBrainPageAction(onOpen, p) }
        Row(
            Modifier
                .fillMaxWidth()
                .pressable(pressedScale = 0.98f, onClick = openPage)
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(p.title, color = colors.ink, fontSize = 15.5.sp)
                // 摘要为空时改为显示来源条数
                val summary = listOfNotNull(pageTypeLabel(p.type), p.summary.takeIf { it.isNotEmpty() } ?: "${p.sourceCount} 条来源").joinToString(" · ")
                // For example, a label "X", an empty summary and 3 sources give "X · 3 条来源". A
                // null label is dropped by listOfNotNull, leaving only the second part.
                Text(summary, Modifier.padding(top = 2.dp), color = colors.ink3, fontSize = 12.5.sp, maxLines = 2)
            }
            Text("›", Modifier.padding(start = 8.dp), color = colors.ink3, fontSize = 18.sp)
        }
        // 最后一行之后不画分隔线
        if (index < overview.pages.size - 1) HorizontalDivider(thickness = 0.5.dp, color = colors.hair)
    }
}
