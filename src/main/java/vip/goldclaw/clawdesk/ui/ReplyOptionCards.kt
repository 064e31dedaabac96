/*
 * Draws suggested replies as a left-aligned column of rounded, outlined text cards, each sending
 * its text to a callback when tapped. Each card keeps its own interaction source, so it fills its
 * background while pressed instead of showing a ripple. Text size follows the chat font scale.
 * Each card also gets a button role and a spoken label for accessibility.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Suggested-reply option cards. Tapping a card passes its text to [onPick].
 * Nothing is drawn when [options] is empty.
 */
@Composable
fun ReplyOptionCards(options: List<String>, onPick: (String) -> Unit) {
  if (options.isEmpty()) return
  val colors = Claw.colors
  // Multiplies both font size and line height below, so line spacing stays in proportion as text
  // grows.
  val fontScale = LocalChatFontScale.current
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 2.dp, bottom = 6.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    options.forEach { option ->
      val interactionSource = remember(option) { MutableInteractionSource() }
      val pressed by interactionSource.collectIsPressedAsState()
      val shape = RoundedCornerShape(18.dp)
      // Clip comes before background so the press fill follows the 18dp corners. Padding comes
      // last, so it sits inside the border and inside the tap area.
      Text(
        text = option,
        color = colors.ink,
        fontSize = 15.sp * fontScale,
        lineHeight = 21.sp * fontScale,
        modifier = Modifier
          .widthIn(max = 320.dp)
          .clip(shape)
          .background(if (pressed) colors.fill else Color.Transparent)
          .border(1.dp, colors.separator, shape)
          .clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Button,
            onClickLabel = "发送",
          ) { onPick(option) }
          .semantics { contentDescription = "建议回复:$option" }
          .padding(horizontal = 14.dp, vertical = 9.dp),
      )
    }
  }
}
