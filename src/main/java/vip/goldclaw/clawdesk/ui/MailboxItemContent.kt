/*
 * Draws one mail row and, on click, loads that message on the IO dispatcher, puts it in nav.opened
 * and marks the row seen. The shared states tie rows together: openingUidState holds the uid being
 * loaded and highlights that row, actionErrorState holds the last failure text, and listState is
 * the list seen flags are written back into. Only one load runs at a time, and a result is dropped
 * if nav.folder changed meanwhile.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/** 一封信一行。点开 = 拉全文，放进 nav.opened。 */
internal class MailboxItemContent(
    private val items: List<Api.MailItem>,
    private val nav: MailboxNav,
    private val scope: CoroutineScope,
    private val openingUidState: MutableState<Int?>,
    private val actionErrorState: MutableState<String?>,
    private val listState: MutableState<List<Api.MailItem>>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val folder = nav.folder
        MailRow(
            item = item,
            folder = folder,
            selected = openingUidState.value == item.uid,
            onClick = remember(item, nav, scope) {
                // Rebuilt only when item, nav or scope change; states are read through .value at
                // click time, so the lock check is never stale.
                click@{
                    // 正在开别的信时不接下一次点击，同一时刻只开一封。
                    if (openingUidState.value != null) return@click
                    openingUidState.value = item.uid
                    actionErrorState.value = null
                    // Captured before the request so the response can be compared with the folder
                    // shown when it returns.
                    val currentFolder = nav.folder
                    scope.launch {
                        val result = withContext(Dispatchers.IO) {
                            runCatching { Api.mail(item.uid, currentFolder) }
                        }
                        // Cleared before the folder check, so a discarded response still releases
                        // the one-at-a-time lock.
                        openingUidState.value = null
                        // 拉取还挂着时用户已经切走了文件夹——什么都不该开。
                        if (currentFolder != nav.folder) return@launch
                        if (result.isSuccess) {
                            nav.opened = result.getOrNull()
                            // 看过了就标成已读。按 uid 改、不按下标改。
                            if (!item.seen) {
                                listState.value = listState.value.map {
                                    if (it.uid == item.uid) it.copy(seen = true) else it
                                }
                            }
                        }
                        // Shows an ApiError's own message, and the fixed fallback text for any
                        // other failure.
                        result.onFailure { e ->
                            actionErrorState.value = (e as? ApiError)?.message ?: "打不开这封邮件"
                        }
                    }
                }
            },
        )
        // A divider follows every row but the last of listState; with 3 entries, rows 0 and 1 get
        // one.
        if (index < listState.value.size - 1) {
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)
        }
    }
}
