/*
 * Shows the grey "取消" label inside a row, with no click handling of its own.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CorrectionSheetCancel(c: ClawColors) {
    Text("取消", color = c.ink2, fontSize = 14.sp)
}
