/*
 * Cancel action of the clear-cache confirmation: it only resets the confirmation flag, so nothing
 * is deleted and the cache size stays as shown.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ConfirmCancelButton(confirmClearCache: MutableState<Boolean>) {
    val onClick = remember {
        { confirmClearCache.value = false }
    }
    TextButton(onClick = onClick) { Text("取消") }
}
