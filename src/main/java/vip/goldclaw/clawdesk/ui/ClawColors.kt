/*
 * Holds colour roles as one immutable value, with two roles derived from the dark flag.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.graphics.Color

/**
 * App palette. [field] and [elevated] switch on [dark].
 */
data class ClawColors(
    val dark: Boolean,
    val ground: Color,
    val fill: Color,
    val fill2: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val hair: Color,
    val separator: Color,
    val badge: Color,
    val accent: Color,
    val onAccent: Color,
) {
    val field: Color get() = if (dark) fill2 else fill
    /**
     * In dark mode elevated returns a constant instead of any passed colour.
     */
    val elevated: Color get() = if (dark) Color(0xFF1C1C1E) else ground
}
