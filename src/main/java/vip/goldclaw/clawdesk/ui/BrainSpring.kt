/*
 * Closed-form animation curves: a damped spring rising from 0 toward 1, plus cubic ease-out and
 * ease-in-out clamped to [0, 1].
 */
package vip.goldclaw.clawdesk.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object BrainSpring {

    /** Damped spring step, normalised so displacement goes 0 -> ~1. */
    fun value(t: Double, response: Double, damping: Double): Double {
        if (t <= 0) return 0.0
        // Response is the undamped period, so a response of 0.5 gives w = 4π rad per unit time.
        val w = 2.0 * PI / response
        // Damping of 1 or more takes the critically damped curve, which never overshoots.
        return if (damping >= 1.0) {
            1.0 - (1.0 + w * t) * exp(-w * t)
        } else {
            val wd = w * sqrt(1.0 - damping * damping)
            1.0 -
                exp(-damping * w * t) *
                (cos(wd * t) + (damping * w / wd) * sin(wd * t))
        }
    }

    /** Cubic ease-out. */
    fun easeOut(t: Double): Double {
        val c = t.coerceIn(0.0, 1.0)
        return 1.0 - (1.0 - c).pow(3.0)
    }

    /** Cubic ease-in-out. */
    fun easeInOut(t: Double): Double {
        val c = t.coerceIn(0.0, 1.0)
        return if (c < 0.5) 4 * c * c * c else 1 - (-2 * c + 2).pow(3.0) / 2.0
    }
}
