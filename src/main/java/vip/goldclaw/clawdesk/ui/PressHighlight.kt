/*
 * Supplies the indication factory whose nodes draw the press overlay. Equality by identity, plus a
 * fixed hash, makes Compose see every use as the same indication.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/** 按下时叠加一层灰色高亮的指示效果；工厂单例。 */
object PressHighlight : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressHighlightNode(interactionSource)

    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = 2039583
}
