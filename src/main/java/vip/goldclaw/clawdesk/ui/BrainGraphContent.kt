/*
 * Bundles the arguments of one BrainGraph call into an object, so the call can be made later
 * through invoke, which passes each stored value on unchanged and in declaration order.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class BrainGraphContent(
    private val model: BrainGraphModel,
    private val selected: Int?,
    private val primary: Long,
    private val secondary: Long,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val onSelect: (String?) -> Unit,
    private val onHover: (String?) -> Unit,
    private val depth: Int,
) {
    @Composable
    operator fun invoke() = BrainGraph(
        model, selected, primary, secondary, enabled, modifier, onSelect,
        onHover, depth,
    )
}
