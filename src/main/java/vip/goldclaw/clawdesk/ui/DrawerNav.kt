/*
 * Drawer entry tying a label and icon to a route, with an optional count that defaults to null.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.graphics.vector.ImageVector
import vip.goldclaw.clawdesk.Route

internal data class DrawerNav(
    val title: String,
    val icon: ImageVector,
    val route: Route,
    val count: Int? = null,
)
