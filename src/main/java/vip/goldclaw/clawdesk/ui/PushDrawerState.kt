package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Drawer open/close state.
 * [progress] is 0 (fully closed) → 1 (fully open).
 *
 * [open] / [close] and [settle] animate with a spring; [snapTo] moves the
 * progress directly.
 */
class PushDrawerState {
  internal val progress = Animatable(0f)
  private var isOpenState by mutableStateOf(false)
  val isOpen: Boolean get() = isOpenState
  /** Closed as target but still on its way out. */
  val isClosing: Boolean get() = !isOpenState && progress.value > 0f

  private val springSpec = spring<Float>(
    dampingRatio = 0.86f,
    stiffness = 300f,
  )

  /**
   * The flag changes before the animation starts, so isOpen reports the target state at once, even
   * if the animation is cancelled.
   */
  suspend fun open() { isOpenState = true; progress.animateTo(1f, springSpec) }
  suspend fun close() { isOpenState = false; progress.animateTo(0f, springSpec) }

  // Sets the progress without animation, clamped to 0..1.
  internal suspend fun snapTo(v: Float) { progress.snapTo(v.coerceIn(0f, 1f)) }
  /**
   * Passing the release velocity lets the spring carry on the drag's motion instead of starting
   * from rest.
   */
  internal suspend fun settle(open: Boolean, velocity: Float) {
    isOpenState = open
    progress.animateTo(if (open) 1f else 0f, springSpec, velocity)
  }
}
