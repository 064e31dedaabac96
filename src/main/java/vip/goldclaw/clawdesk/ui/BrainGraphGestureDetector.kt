/*
 * Runs one touch gesture on the brain graph, from the first press until every pointer lifts or a
 * left-edge swipe exits early. Until the summed pan passes the touch slop or the pinch scale
 * drifts more than 4 percent, the gesture may still be a tap. Once past, the camera is first set
 * to motion's value at the current time, then each frame pans and zooms it and consumes moved
 * pointers. Release without a transform selects the node under the down position, or null; release
 * after a single-finger transform may start a glide.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlin.math.max

@Suppress("LongParameterList")
internal suspend fun AwaitPointerEventScope.detectBrainGraphGestures(
    density: Float,
    touchSlopDp: Float,
    motion: BrainGraphMotion,
    live: MutableState<Boolean>,
    modelNow: State<BrainGraphModel?>,
    onSelectNow: State<(String?) -> Unit>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the press.
    val down = awaitFirstDown(requireUnconsumed = false)

    // Touch started within 20 dp of the left edge.
    val edgeStart = down.position.x / density < 20f

    val tip = VelocityTracker()
    tip.addPosition(down.uptimeMillis, down.position)
    var pointers = 1
    var transforming = false
    var drag = Offset.Zero
    var stretch = 1f
    while (true) {
        val frame = awaitPointerEvent()
        val pressed = frame.changes.filter { it.pressed }
        if (pressed.isNotEmpty()) {
            // Keeps the peak finger count, so a pinch that ends with one finger still gets no
            // glide.
            pointers = max(pointers, pressed.size)
            val zoom = frame.calculateZoom()
            // Dividing by density keeps drag, touchSlopDp and the camera offset all in dp.
            val pan = frame.calculatePan() / density
            if (!transforming) {
                drag += pan
                stretch *= zoom
                if (drag.getDistance() > touchSlopDp ||
                    abs(stretch - 1f) > 0.04f
                ) {
                    // A mostly horizontal single-finger drag from the left
                    // edge ends the detector without starting a transform.
                    if (edgeStart && pressed.size == 1 && abs(drag.x) > abs(drag.y)) return
                    motion.setCamera(motion.camera(nowS()))
                    transforming = true
                }
            }
            if (transforming) {
                var cam = motion.cam
                val anchor = frame.calculateCentroid() / density
                if (zoom != 1f && anchor.finite) {
                    // Zoom around the gesture centroid.
                    cam = zoomed(cam, cam.scale * zoom, anchor)
                }
                motion.setCamera(cam.copy(offset = cam.offset + pan))
                motion.userAdjusted = true
                frame.changes.forEach { if (it.positionChanged()) it.consume() }
                motion.wake(live)
            }
            // Velocity is tracked only while exactly one finger is down; any multi-finger frame
            // resets it.
            if (pressed.size == 1) tip.addPosition(pressed[0].uptimeMillis, pressed[0].position)
            else tip.resetTracking()
        } else {
            if (!transforming) {
                val model = modelNow.value
                // Hit testing uses the down position, not where the finger lifted.
                val hit = model?.let { nodeAt(motion, it, down.position / density) }
                onSelectNow.value(hit?.let { modelNow.value!!.ids[it] })
            } else if (pointers == 1) {
                // Lift velocity continues as a glide only for a
                // single-finger gesture.
                val lift = tip.calculateVelocity()
                // Example: a 1000 px/s lift at density 2 gives 500 dp/s, which scales by 0.17 to
                // an 85 dp offset, above the threshold of 8.
                val v = Offset(lift.x / density, lift.y / density) * 0.17f
                if (abs(v.x) + abs(v.y) > 8f) {
                    val cam = motion.cam
                    motion.glide(cam.copy(offset = cam.offset + v), nowS())
                    motion.wake(live)
                }
            }
            return
        }
    }
}
