/*
 * Holds appearance, accent key and haptics flag as Compose state seeded from Prefs; each change
 * method writes Prefs first, then updates the state, so readers recompose on changes.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import vip.goldclaw.clawdesk.Prefs

/**
 * THEME engine state — appearance, accent preset, haptics.
 * Persisted via Prefs.
 */
object ThemeState {
    var appearance by mutableStateOf(Prefs.appearance); private set
    var accentKey by mutableStateOf(Prefs.accentKey); private set
    var haptics by mutableStateOf(Prefs.hapticsEnabled); private set

    /**
     * State is re-read from Prefs after writing, so it shows whatever Prefs stores.
     */
    fun changeAppearance(v: String) { Prefs.appearance = v; appearance = Prefs.appearance }
    fun changeAccent(v: String) { Prefs.accentKey = v; accentKey = Prefs.accentKey }
    /**
     * Unlike the other two, haptics takes the argument directly.
     */
    fun changeHaptics(v: Boolean) { Prefs.hapticsEnabled = v; haptics = v }

    val accent: AccentOption get() = AccentOption.of(accentKey)
}
