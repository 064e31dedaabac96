/*
 * Label for the clear-cache button: the text shows the current cache size, and reading longValue
 * makes it recompose whenever that state changes.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState

@Composable
internal fun RowScope.ClearCacheLabel(cacheBytes: MutableLongState) {
    Text("清理 ${byteText(cacheBytes.longValue)}", color = badgeColor())
}
