/*
 * Animates the buttons' entrance value to 1 after a shorter pause than the bubble's; play suspends
 * until the spring settles.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** Buttons: spring in 70 ms after the start. */
private class ButtonsInAnimation(private val buttonsIn: Animatable<Float, AnimationVector1D>) {
    suspend fun play() {
        delay(70)
        // At 0.68, this damping is the lowest of the three entrances, so the buttons bounce the
        // most.
        buttonsIn.animateTo(1f, spring(0.68f, stiffnessOf(0.46f)))
    }
}
