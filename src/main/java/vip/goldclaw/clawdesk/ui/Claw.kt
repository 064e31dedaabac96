package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Access point for the current palette: `Claw.colors`. */
object Claw {
    /**
     * Reads the palette from the nearest LocalClawColors provider in the composition.
     */
    val colors: ClawColors @Composable @ReadOnlyComposable get() = LocalClawColors.current
}
