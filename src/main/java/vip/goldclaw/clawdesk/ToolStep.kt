/*
 * Records one tool call's progress and results, and derives its display label from the tool name
 * through ToolLabels.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

data class ToolStep(
    val name: String,
    val detail: String,
    val startedAt: Long,
    val durationMs: Int? = null,
    val done: Boolean = false,
    val settled: Boolean = false,
    val results: List<Api.ToolResult> = emptyList()
) {
    val label: String get() = ToolLabels.label(name)
}
