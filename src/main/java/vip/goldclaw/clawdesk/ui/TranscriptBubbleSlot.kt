package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The transcript bubble: white text while cancelling, otherwise the accent's on-color.
 */
private class TranscriptBubbleSlot(
    private val text: String,
    private val cancelling: Boolean,
    private val onAccent: Color,
    private val w: Dp,
    private val bubbleFill: State<Color>,
) {
    /**
     * Reading bubbleFill.value during composition ties this content to the fill, so a colour
     * change recomposes the bubble.
     */
    @Composable
    fun Content() {
        // Bubble width is the container's width less 28dp.
        TranscriptBubble(
            text = text,
            accent = bubbleFill.value,
            fg = if (cancelling) Color.White else onAccent,
            modifier = Modifier.width(w - 28.dp),
        )
    }
}
