/*
 * Submit button text, switching to an in-progress message while stepSaving is true.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SubmitLabel(stepSaving: MutableState<Boolean>) {
    Text(if (stepSaving.value) "正在提交" else "同意并继续")
}
