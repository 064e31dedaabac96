/*
 * Animates the dome's entrance value to 1 with an underdamped spring (ratio 0.7), so it
 * overshoots; play suspends until the spring settles.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Dome: springs in right away. */
private class DomeInAnimation(private val domeIn: Animatable<Float, AnimationVector1D>) {
    suspend fun play() { domeIn.animateTo(1f, spring(0.7f, stiffnessOf(0.42f))) }
}
