/*
 * An immutable value pairing a float scale with a 2D offset.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.geometry.Offset

internal data class BrainCam(val scale: Float, val offset: Offset)
