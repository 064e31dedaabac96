/*
 * Keeps an observable seconds counter: start sets it, stop zeroes it, and Tick, placed in
 * composition, decrements it once a second until zero. Nothing counts down unless Tick is
 * composed.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

class SmsCountdown {
    var secondsLeft by mutableIntStateOf(0)
        private set

    // Bumped by start/stop so the countdown coroutine is cancelled and relaunched.
    private var generation by mutableIntStateOf(0)

    fun start(seconds: Int = 60) {
        secondsLeft = seconds
        generation++
    }

    fun stop() {
        secondsLeft = 0
        generation++
    }

    @Composable
    fun Tick() {
        // Keyed on generation, so start(5) after start(60) cancels the old loop and counts 5
        // afresh.
        LaunchedEffect(generation) {
            while (secondsLeft > 0) {
                delay(1000)
                secondsLeft--
            }
        }
    }
}
