/*
 * Mirrors drag interactions into shared state that ScrollFollowCollector reads: a dragging flag,
 * and the wall-clock time at which the last drag ended.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 拖动状态收集器：开始置 true、松手/取消置 false 并记时间。 */
internal class DragStateCollector(
	private val dragging: MutableState<Boolean>,
	private val lastDragEnd: MutableLongState,
) : FlowCollector<Interaction> {
	override suspend fun emit(interaction: Interaction) {
		when (interaction) {
			is DragInteraction.Start -> dragging.value = true
			is DragInteraction.Stop, is DragInteraction.Cancel -> {
				dragging.value = false
				// Stored as epoch milliseconds, because ScrollFollowCollector subtracts it from
				// System.currentTimeMillis() and compares the result with a 1500 ms grace window.
				lastDragEnd.longValue = System.currentTimeMillis()
			}
		}
	}
}
