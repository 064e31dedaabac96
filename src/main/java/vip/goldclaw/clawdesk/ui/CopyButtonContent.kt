/*
 * Draws the inside of a copy button in a row: the caller-owned copied flag switches the icon to a
 * check and the label to the copied text, and nothing here resets it, so the caller decides when
 * it flips back.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CopyButtonContent(private val colors: ClawColors,
    private val copied: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
            // Reading copied.value here makes this row recompose whenever the flag changes.
            Icon(imageVector = if (copied.value) Icons.Outlined.Check else Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(15.dp), tint = colors.ink2)
            Spacer(Modifier.width(4.dp))
            Text(if (copied.value) "已复制" else "复制", color = colors.ink2, fontSize = 13.sp)
    }
}
