/*
 * Renders the caption line at a given index of a lazy list, coloring lines whose role is "user"
 * with ink3 and all other lines with the theme's onBackground color.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.voice.VoiceCallEngine

class CaptionsItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, and the item there must be a CaptionLine, or the cast
        // throws.
        val line = items[i] as VoiceCallEngine.CaptionLine
        Text(
            text = line.text,
            modifier = Modifier.fillMaxWidth(),
            // user grey (ink3), agent onBackground
            color = if (line.role == "user") ink3() else MaterialTheme.colorScheme.onBackground,
            fontSize = 17.sp,
            lineHeight = 25.sp,
        )
    }
}
