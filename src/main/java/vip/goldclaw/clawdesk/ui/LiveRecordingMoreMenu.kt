/*
 * Supplies the overflow-menu entry that begins discarding a recording: clicking it closes the menu
 * and sets the cancel-confirmation flag, which LiveRecordingCancelButton clears when it starts the
 * cancel.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LiveRecordingMoreMenu(
    c: ClawColors,
    moreOpen: MutableState<Boolean>,
    confirmCancel: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { MoreMenuItemContent(c) },
        onClick = {
            moreOpen.value = false
            confirmCancel.value = true
        },
    )
}

@Composable
private fun MoreMenuItemContent(c: ClawColors) {
    Text("放弃录音", color = c.badge)
}
