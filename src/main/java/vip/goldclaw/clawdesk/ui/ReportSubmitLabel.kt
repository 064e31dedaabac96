/*
 * Labels the report submit button, showing in-progress text while the shared sending state is true
 * and recomposing whenever it changes.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ReportSubmitLabel(sending: MutableState<Boolean>) {
    Text(if (sending.value) "提交中…" else "提交举报")
}
