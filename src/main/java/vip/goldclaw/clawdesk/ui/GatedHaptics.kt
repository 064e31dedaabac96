package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Wraps the platform haptics and suppresses `performHapticFeedback` when haptics are turned off
 * in [ThemeState].
 */
internal class GatedHaptics(private val inner: HapticFeedback) : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {
        // The setting is read on every call, so toggling it applies at once without wrapping
        // again.
        if (ThemeState.haptics) inner.performHapticFeedback(hapticFeedbackType)
    }
}
