/*
 * Runs one drag per pointer-down, turning horizontal finger travel into drawer progress through
 * travelPx. While the finger moves it launches snapPushDrawer in the given scope, and on release
 * it launches settlePushDrawer once. The gesture is dropped on vertical movement or when another
 * handler consumed the event first.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 抽屉拖拽手势：把手指横向移动直接换算成抽屉打开进度，跟手移动；
 * 松手时按位移或速度决定打开还是关闭。
 * 未打开时只接受从左边缘起手的右滑，已打开时接受任意位置起手的左滑。
 */
internal suspend fun AwaitPointerEventScope.pushDrawerGesture(
    state: PushDrawerState,
    edgePx: Float,
    touchSlop: Float,
    scope: CoroutineScope,
    density: Density,
    travelPx: MutableFloatState,
) {
    // requireUnconsumed = false lets a press that a child already consumed still start the
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
    val wasOpen = state.isOpen
    if (!wasOpen && down.position.x > edgePx) return // 未打开面板且起手点不在边缘
    // Progress is always measured from a fixed 0 or 1 base plus the accumulated displacement.
    val startProgress = if (wasOpen) 1f else 0f
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    // total sums every move since the down, so slop and the release threshold both use the full
    // displacement.
    var total = Offset.Zero
    var dragging = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) {
            if (dragging) {
                val velocityX = velocityTracker.calculateVelocity().x
                val dx = total.x
                // 600 dp/s is converted to pixels; at density 2 it is 1200 px/s.
                val velocityThreshold = with(density) { 600.dp.toPx() }
                val open = if (wasOpen) {
                    // Closing needs 30% of travel leftward or a fast left fling; with travelPx
                    // 300, dx −100 passes the 90 px mark and closes.
                    !(-dx > travelPx.floatValue * 0.30f || velocityX < -velocityThreshold)
                } else {
                    // Opening needs 35%; with travelPx 300, dx must exceed 105 px, or the fling
                    // must be fast enough.
                    dx > travelPx.floatValue * 0.35f || velocityX > velocityThreshold
                }
                scope.launch { settlePushDrawer(state, open, velocityX, travelPx) }
            }
            break
        }
        // This check applies only before dragging starts, because once dragging, this handler
        // consumes the events itself.
        if (!dragging && change.isConsumed) break // 已被消费：放弃本次
        val delta = change.positionChange()
        total += delta
        velocityTracker.addPosition(change.uptimeMillis, change.position)
        if (!dragging) {
            // 打开时只认左滑（关），未打开时只认右滑（开）
            val rightDirection = (wasOpen && total.x < 0f) ||
                (!wasOpen && total.x > 0f)
            // Horizontal movement past slop in the wrong direction neither starts the drag nor
            // ends it; only vertical movement past slop ends it.
            if (abs(total.x) > touchSlop && abs(total.x) > abs(total.y) && rightDirection) {
                dragging = true
            } else if (abs(total.y) > touchSlop) {
                break // 竖滑：放弃本次
            }
        }
        if (dragging) {
            change.consume()
            // For example, closed with travelPx 300 and total.x 150 gives 0.5, and open with
            // total.x −60 gives 0.8; no clamping happens here.
            val progress = startProgress + total.x / travelPx.floatValue
            scope.launch { snapPushDrawer(state, progress) }
        }
    }
}
