/*
 * Tells callers whether to cut motion by combining the accessibility service state with the global
 * animator scale from system settings.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

object StreamRevealAccessibility {
    /** True when system animations are off (animator duration scale 0) or touch exploration is active. */
    fun reduceMotion(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // Both flags must be on; a missing AccessibilityManager yields null, which == true turns
        // into false.
        val touchExploration = accessibilityManager?.let {
            it.isEnabled && it.isTouchExplorationEnabled
        } == true

        // A missing setting reads as 1f and any thrown error as false, so neither cuts motion.
        val animatorScaleZero = runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)

        return touchExploration || animatorScaleZero
    }
}
