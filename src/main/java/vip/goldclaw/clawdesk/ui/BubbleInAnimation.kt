/*
 * Animates the bubble's entrance value to 1 after a pause; play returns only once the spring has
 * settled.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** Transcript bubble: springs in 120 ms after the start. */
private class BubbleInAnimation(private val bubbleIn: Animatable<Float, AnimationVector1D>) {
    suspend fun play() {
        delay(120)
        // A damping ratio of 0.78 is below 1, so the value slightly overshoots 1 before it
        // settles.
        bubbleIn.animateTo(1f, spring(0.78f, stiffnessOf(0.50f)))
    }
}
