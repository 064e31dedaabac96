/*
 * Draws one drawer navigation row for a lazy-list index by taking that entry from items and
 * showing its icon, title and optional count. Pressing the row gives a haptic tick and then passes
 * the entry's route name to onRoute. The click lambda is remembered against haptics, onRoute and
 * the entry.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 抽屉导航项的组合（绑定全部入参） */
internal class DrawerNavItemContent(
    private val items: List<DrawerNav>,
    private val haptics: HapticFeedback,
    private val onRoute: (String) -> Unit,
    private val scheme: ColorScheme,
) : @Composable (LazyItemScope, Int) -> Unit {

    /** 点击回调按 haptics、onRoute 与当前条目缓存。 */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // The lambda is rebuilt only when one of the three keys changes, and the entry is one of
        // those keys. If the index points at a different entry, the row therefore never keeps
        // routing to the old one.
        val onClick: () -> Unit = remember(haptics, onRoute, it) {
            {
                haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                // Only the route's name string is passed on, not the route object.
                onRoute(it.route.name)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .pressable(pressedScale = 0.97f, onClick = onClick)
                .padding(horizontal = 22.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(it.icon, null, Modifier.size(21.dp), tint = scheme.onSurface)
            Spacer(Modifier.width(15.dp))
            // Weight 1f gives the title the width left over after the icon and count, and a long
            // title is cut with an ellipsis on one line.
            Text(
                it.title,
                Modifier.weight(1f),
                fontSize = 16.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null count draws nothing, and any other count is shown as its plain number, so 7
            // appears as "7".
            it.count?.let { c -> Text(c.toString(), color = Claw.colors.ink3, fontSize = 13.sp) }
        }
    }
}
