package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Content of the overlay's `AnimatedVisibility`, drawn from the frozen snapshot of the hold
 * rather than from live state.
 */
private class HoldToTalkOverlayAnimatedContent(
    private val frozen: FrozenHold,
    private val pillTopOnScreenPx: Float,
    private val safeTopOnScreenPx: Float,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Every value comes from the frozen snapshot, so the content stays fixed while the
        // visibility animation runs instead of following live state.
        OverlayContent(
            text = frozen.text,
            levels = frozen.levels,
            action = frozen.action,
            seconds = frozen.seconds,
            pillTopOnScreenPx = pillTopOnScreenPx,
            safeTopOnScreenPx = safeTopOnScreenPx,
        )
    }
}
