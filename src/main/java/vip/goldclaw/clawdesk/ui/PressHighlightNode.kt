/*
 * Draws an ink-coloured overlay on top of content, with its opacity following an animated level
 * between 0 and 1. onAttach collects press interactions from the source and tracks the presses
 * still held. It animates level toward 1 while any press remains and toward 0 otherwise. Each
 * animation frame invalidates drawing, so draw() repaints with the new level.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

internal class PressHighlightNode(
    private val source: InteractionSource,
) : Modifier.Node(), DrawModifierNode, CompositionLocalConsumerModifierNode {
    private val level = Animatable(0f)

    override fun onAttach() {
        coroutineScope.launch {
            // Keeps the outstanding presses so that overlapping presses hold the highlight until
            // the last one is released or cancelled.
            val active = mutableListOf<PressInteraction.Press>()
            source.interactions.collect { ia ->
                when (ia) {
                    is PressInteraction.Press -> active += ia
                    is PressInteraction.Release -> active.remove(ia.press)
                    is PressInteraction.Cancel -> active.remove(ia.press)
                }
                val pressed = active.isNotEmpty()
                launch {
                    level.animateTo(
                        if (pressed) 1f else 0f,
                        animationSpec = tween(durationMillis = if (pressed) 60 else 220),
                    ) { invalidateDraw() }
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val t = level.value
        if (t > 0f) {
            val c = currentValueOf(LocalClawColors)
            // Peak alpha is 0.14 in dark mode and 0.09 otherwise, scaled by level; for example, a
            // level of 0.5 in light mode gives 0.045.
            drawRect(c.ink.copy(alpha = (if (c.dark) 0.14f else 0.09f) * t))
        }
    }
}
