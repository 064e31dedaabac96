/*
 * A composable lazy-list item showing a fixed hint in ink3 at 13 sp. The hint says any entry can
 * be tapped to correct it and that deleting takes effect at once.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 百科页详情里的操作提示。 */
internal class BrainTipItem(
    private val colors: ClawColors
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope) {
        Text("点任意一条可以纠正;删除立即生效", Modifier.padding(vertical = 12.dp), colors.ink3, 13.sp)
    }
}
