/*
 * On each emitted sample, decides whether the list keeps following the bottom, by setting
 * store.followBottom or by snapping back down. The first value of the sample is the distance from
 * the bottom in pixels, and the second is the current follow flag. The drag state it reads is
 * written by DragStateCollector.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import vip.goldclaw.clawdesk.AppStore

/**
 * 跟底据此推导，绝不由"程序滚动"改写。
 *   - 用户正在拖动（或仍在滚动、距松手未过宽限）→ 离底才退订；
 *   - 静止且未订阅 → 接近底部则订阅；
 *   - 静止时订阅中却仍高于底部，只能说明"订阅期间钉住失败"——绝不据此退订。
 */
internal class ScrollFollowCollector(
	private val listState: LazyListState,
	private val unfollowPx: Float,
	private val store: AppStore,
	private val tolerancePx: Float,
	private val easeMaxPx: Float,
	private val dragging: MutableState<Boolean>,
	private val lastDragEnd: MutableLongState,
	private val easing: MutableState<Boolean>,
) : FlowCollector<Triple<Float, Boolean, Triple<Boolean, Boolean, Boolean>>> {
	override suspend fun emit(one: Triple<Float, Boolean, Triple<Boolean, Boolean, Boolean>>) {
		val dist = one.first
		val following = one.second
		// A drag ended 800 ms ago while the list is still scrolling, so this still counts as a
		// drag. At 1600 ms it no longer counts.
		val dragWindow =
			dragging.value ||
			(listState.isScrollInProgress &&
				System.currentTimeMillis() - lastDragEnd.longValue < 1500)
		if (dragWindow) {
			// 拖/回弹宽限只可退订；求稳，回到接近底部可恢复
			if (following && dist > unfollowPx) store.followBottom = false
		} else if (!following && dist <= tolerancePx) {
			// The list rejoins the bottom only when it is at rest and within tolerancePx of it.
			store.followBottom = true
		} else if (
			following &&
			dist > 1f &&
			!listState.isScrollInProgress &&
			(!store.reveal.running && !easing.value || dist > easeMaxPx)
		) {
			// 订阅中却不在底部：揭示/缓动进行中且离底不远时交给它们，否则补钉回底。
			listState.snapToBottom()
		}
	}
}

/** 滚到最后一项（底部锚点）；列表为空时不动。 */
private suspend fun LazyListState.snapToBottom() {
	// Scrolls to the last index; for example, with 10 items it scrolls to index 9.
	if (layoutInfo.totalItemsCount > 0) scrollToItem(layoutInfo.totalItemsCount - 1)
}
