/*
 * Builds the app's Compose theme. The appearance and accent from ThemeState pick a dark or light
 * ClawColors palette, which is also mapped onto a Material ColorScheme so stock components match
 * it. ClawDeskTheme then sets the system bar icon contrast, wraps the system haptics, and passes
 * the palette, dark flag, press indication and haptics to its content through composition locals.
 * Outside ClawDeskTheme, LocalClawColors falls back to the light palette with the Brand accent.
 */
package vip.goldclaw.clawdesk.ui

import android.app.Activity
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Corner radii handed to MaterialTheme; extraSmall and small both use 12dp.
 */
private val ClawShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * A static local, so a change recomposes everything under the provider rather than only its
 * readers, which suits a palette that changes rarely.
 */
val LocalClawColors = staticCompositionLocalOf { clawColors(false, AccentOption.Brand) }

// Font scale applied to chat messages.
val LocalChatFontScale = compositionLocalOf { 1f }

// Whether the app theme is currently dark.
val LocalAppDark = compositionLocalOf { false }

/**
 * Builds the palette by position, so the argument order must match the ClawColors constructor.
 * Only the accent pair depends on the chosen AccentOption; the other colors are fixed for each
 * mode.
 */
private fun clawColors(dark: Boolean, accent: AccentOption): ClawColors = if (dark) ClawColors(
    true,
    Color.Black,           // ground
    Color(0xFF1C1C1C),
    Color(0xFF2B2B2B),
    Color(0xFFF2F2F5),     // ink
    Color(0xFF9B9BA3),     // ink-2
    Color(0xFF6E6E6E),
    Color(0xFF1F1F1F),
    Color(0xFF38383A),
    Color(0xFFFF453A),     // badge
    accent.color(true),
    accent.onColor(true),
) else ClawColors(
    false,
    Color.White,           // ground
    Color(0xFFEFEFF4),
    Color(0xFFE3E3E9),
    Color(0xFF0A0A0A),     // ink
    Color(0xFF6B6B6B),     // ink-2
    Color(0xFF999999),
    Color(0xFFE4E4EA),
    Color(0xFFD8D8DD),
    Color(0xFFE5484D),     // badge
    accent.color(false),
    accent.onColor(false),
)

// Drive the Material ColorScheme from the Clawdesk tokens so stock components recolor with the
// app appearance and the selected accent.
private fun materialScheme(c: ClawColors): ColorScheme =
    (if (c.dark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.accent,
        onPrimary = c.onAccent,
        primaryContainer = c.fill2,
        onPrimaryContainer = c.ink,
        inversePrimary = c.accent,
        secondary = c.ink2,
        onSecondary = c.ground,
        secondaryContainer = c.fill2,
        onSecondaryContainer = c.ink,
        tertiary = c.accent,
        onTertiary = c.onAccent,
        tertiaryContainer = c.fill2,
        onTertiaryContainer = c.ink,
        background = c.ground,
        onBackground = c.ink,
        surface = c.ground,
        onSurface = c.ink,
        surfaceVariant = c.fill,
        onSurfaceVariant = c.ink2,
        surfaceTint = Color.Transparent,
        inverseSurface = c.ink,
        inverseOnSurface = c.ground,
        error = c.badge,
        onError = Color.White,
        errorContainer = c.badge.copy(alpha = 0.14f).compositeOver(c.ground),
        onErrorContainer = c.badge,
        outline = c.separator,
        outlineVariant = c.hair,
        scrim = Color.Black,
        surfaceBright = c.elevated,
        surfaceContainer = c.ground,
        surfaceContainerHigh = if (c.dark) c.fill2 else c.ground,
        surfaceContainerHighest = c.elevated,
        surfaceContainerLow = Color(if (c.dark) 0xFF1C1C1D else 0xFFEFEFF5),
        surfaceContainerLowest = c.elevated,
        surfaceDim = c.ground,
    )

@Composable
fun ClawDeskTheme(content: @Composable () -> Unit) {
    val appearance = ThemeState.appearance
    // Any other appearance value, such as an unset or unknown one, follows the system setting.
    val dark = when (appearance) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val accent = ThemeState.accent
    // Keyed on dark and accent, so the palette and scheme are rebuilt only when one of them
    // changes, not on every recomposition.
    val colors = remember(dark, accent) { clawColors(dark, accent) }
    val scheme = remember(colors) { materialScheme(colors) }
    // Dark system bar icons on the light appearance, light icons on the dark one.
    val view = LocalView.current
    // Skipped in previews, where there is no Activity window.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, which keeps the bars in step with
        // dark.
        SideEffect {
            // Without an Activity context there is no window to update, so the effect does
            // nothing.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
    // One gated wrapper around the system haptic feedback.
    val systemHaptics = LocalHapticFeedback.current
    // Rebuilt only when the system haptic instance changes.
    val haptics = remember(systemHaptics) { GatedHaptics(systemHaptics) }
    MaterialTheme(colorScheme = scheme, shapes = ClawShapes) {
        // The locals are provided inside MaterialTheme, so content sees both the Material scheme
        // and the Clawdesk tokens.
        CompositionLocalProvider(
            LocalAppDark provides dark,
            LocalClawColors provides colors,
            // Press highlight instead of the Material ripple.
            LocalIndication provides PressHighlight,
            LocalHapticFeedback provides haptics,
        ) { content() }
    }
}
