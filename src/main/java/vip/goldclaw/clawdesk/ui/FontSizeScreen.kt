/*
 * Lets the user pick the chat text size by index into AppStore.CHAT_FONT_SCALES. Each composition
 * reads store.chatFontStep, previews it on a sample bubble, and writes slider moves back through
 * setChatFontStep.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.AppStore
import kotlin.math.roundToInt

/** 字号：拖动滑块选聊天区字号档位（[AppStore.CHAT_FONT_LABELS]），上方示例气泡即时预览。 */
@Composable
fun FontSizeScreen(store: AppStore) {
    val last = AppStore.CHAT_FONT_SCALES.lastIndex
    val step = store.chatFontStep
    // The stored step is clamped before indexing, so an out-of-range value shows the nearest end:
    // with last = 4, a stored step of 7 uses scale index 4.
    val scale = AppStore.CHAT_FONT_SCALES[step.coerceIn(0, last)]
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
        // The sample text is 16 sp times the chosen scale, so a scale of 1.25 renders it at 20 sp.
        Text(
            "拖动下面的滑块,调整聊天内容的字号。",
            fontSize = (16 * scale).sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
                .padding(14.dp),
        )
        Text(
            "当前:${AppStore.CHAT_FONT_LABELS[step.coerceIn(0, last)]}",
            color = ink3(), fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
        )
        // Slider values are rounded to the nearest whole index before being stored, so the store
        // only ever receives integers, even mid-drag.
        ClawSlider(
            value = step.toFloat(),
            onValueChange = { store.setChatFontStep(it.roundToInt()) },
            range = 0f..last.toFloat(),
            steps = last - 1,
        )
        // The small and large "A" are fixed markers at the slider ends and do not follow the
        // chosen scale.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("A", color = ink3(), fontSize = 13.sp)
            Text("A", color = ink3(), fontSize = 20.sp)
        }
    }
}
