/*
 * Picks the text for a queued bubble's retrieve button from its busy flag and its edit state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 排队气泡里取回按钮的文字。 */
@Composable
fun RowScope.QueuedBubbleLabel(
    busy: Boolean,
    editState: String,
    accent: Color,
) {
    // The busy flag takes precedence over the edit state, and only the exact string
    // retained_edit_backup selects the continue label.
    Text(
        if (busy) "正在确认…"
        else if (editState == "retained_edit_backup") "继续取回" else "取回编辑",
        color = accent,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
