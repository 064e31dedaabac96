/*
 * Renders the legend pill for the page kind at a list index in items. The filter set drives its
 * look: a kind in the set gets the accent background, onAccent text and dot, and a spring-animated
 * scale, while a non-empty filter dims the other kinds. A click passes the kind to onToggle, and
 * the shown count comes from counts, or 0 if the kind is absent.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 图例中的页面类型胶囊:色点 + 类型名 + 数量,点击切换该类型的筛选
internal class BrainGraphLegendItem(private val items: List<String>, private val filter: Set<String>, private val onAccent: Color, private val accent: Color, private val onToggle: (String) -> Unit, private val dark: Boolean, private val counts: Map<String, Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val kind = items[index]
    // 在筛选集中即为选中;筛选非空时其余图例降到 0.4 不透明度
    val selected = filter.contains(kind)
    // Example: with filter = {a}, kind b is unselected and dimmed; with an empty filter, no pill
    // is dimmed.
    val dimmed = filter.isNotEmpty() && !selected
    // 选中时以弹簧动画略微放大
    val scale = animateFloatAsState(targetValue = if (selected) 1.04f else 1f, animationSpec = spring(dampingRatio = 0.78f, stiffness = 500f), label = "chip")
    val textColor = if (selected) onAccent else MaterialTheme.colorScheme.onSurface.copy(alpha = if (dimmed) 0.4f else 1f)
    // The scale State itself, not its value, is passed to BrainGraphLegendScale and remembered per
    // State, so the animated value is read inside the layer block.
    val chipModifier = Modifier.minimumInteractiveComponentSize().graphicsLayer(remember(scale) {
    BrainGraphLegendScale(scale)
}
    ).clip(CircleShape).background(if (selected) accent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
    // Remembering BrainGraphLegendToggle per onToggle and kind keeps the same click handler across
    // recompositions.
    val onClick = remember<kotlin.Function0<Unit>>(onToggle, kind) {
    BrainGraphLegendToggle(onToggle, kind)
}
    Row(modifier = chipModifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // 类型色点,选中时与文字同色
        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(if (selected) onAccent else BrainPageKind.color(kind, accent, dark)))
        Spacer(modifier = Modifier.width(5.dp))
        Text(text = BrainPageKind.label(kind), color = textColor, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
        Spacer(modifier = Modifier.width(5.dp))
        // 数量:选中时 0.85、未选中时 0.5 倍文字不透明度
        Text(text = (counts[kind] ?: 0).toString(), color = textColor.copy(alpha = textColor.alpha * if (selected) 0.85f else 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}
}
