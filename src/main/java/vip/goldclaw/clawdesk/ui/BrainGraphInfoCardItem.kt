/*
 * Renders the info-card pill at a list index: the index gives a node id from items, the id gives a
 * title from m.titles, and a click passes that id to onSelect.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 信息卡中的笔记胶囊:单行标题,点击选中该节点
internal class BrainGraphInfoCardItem(private val items: List<Int>, private val m: BrainGraphModel, private val onSelect: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val id = items[index]
    val title = m.titles[id]
    val chipModifier = Modifier.minimumInteractiveComponentSize().clip(CircleShape).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
    // The click handler is remembered per onSelect, model and id, so recomposition reuses the same
    // lambda until one of them changes.
    val onClick = remember<kotlin.Function0<Unit>>(onSelect, m, id) { fun (): Unit {
    onSelect(id)
} }
    // clickable comes after clip and background, so its ripple is clipped to the circle; padding
    // comes after clickable, so the padded area also takes clicks.
    Text(modifier = chipModifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), text = title, fontSize = 12.5f.sp, fontWeight = FontWeight.Medium, maxLines = 1)
}
}
