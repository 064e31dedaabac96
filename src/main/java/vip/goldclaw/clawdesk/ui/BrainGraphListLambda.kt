/*
 * Holds the arguments for brainGraphItems in a LazyListScope function object; invoke passes them,
 * with the receiving scope last, to brainGraphItems.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyListScope

private class BrainGraphListLambda(
    private val nodes: List<GraphNode>,
    private val expanded: Set<Int>,
    private val primary: Long,
    private val secondary: Long,
    private val onNodeSelected: (GraphNode) -> Unit,
    private val enabled: Boolean,
    private val counts: Map<ChatId, Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazy: LazyListScope) {
        brainGraphItems(nodes, expanded, primary, secondary, onNodeSelected, enabled, counts, lazy)
    }
}
