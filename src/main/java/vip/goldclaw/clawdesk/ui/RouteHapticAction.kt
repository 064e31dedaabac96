/*
 * Drawer navigation callback: it first plays a TextHandleMove haptic tick, then routes to
 * nav.route.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import vip.goldclaw.clawdesk.Route

internal class RouteHapticAction(
    private val haptics: HapticFeedback,
    private val onRoute: (Route) -> Unit,
    private val nav: DrawerNav
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onRoute(nav.route)
    }
}
