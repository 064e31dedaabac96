/*
 * Sets scaleX and scaleY from the scale State; reading it inside the layer block lets a change
 * redraw without recomposing.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class BrainGraphLegendScale(private val scale: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) = layer.run {
        scaleX = scaleValue()
        scaleY = scaleValue()
}

    private fun scaleValue(): Float {
    return scale.value
}
}
