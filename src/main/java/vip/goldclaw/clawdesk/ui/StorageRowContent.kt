/*
 * Settings row that shows the cache size held by the caller and, on click, raises its clear-cache
 * confirmation flag.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Storage row; asks for confirmation before clearing only when there is cached data. */
@Composable
internal fun StorageRowContent(cacheBytes: androidx.compose.runtime.MutableLongState, confirmClearCache: androidx.compose.runtime.MutableState<Boolean>) {
    // Any positive byte count is formatted by byteText; zero or a negative count shows the
    // no-cache label.
    val storageValue = if (cacheBytes.longValue > 0L) byteText(cacheBytes.longValue) else "无缓存"
    SettingsRow(
        icon = Icons.Outlined.Storage,
        title = "存储",
        value = storageValue,
        onClick = { if (cacheBytes.longValue > 0L) confirmClearCache.value = true },
        showArrow = true,
    )
}
