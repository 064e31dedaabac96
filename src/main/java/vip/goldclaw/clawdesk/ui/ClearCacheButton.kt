/*
 * Confirm action for clearing the app cache: a tap closes the confirmation, deletes the cache
 * directory on the IO dispatcher, then zeroes the size state that the label also reads.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ClearCacheButton(
    scope: CoroutineScope,
    context: Context,
    confirmClearCache: MutableState<Boolean>,
    cacheBytes: MutableLongState,
) {
    val onClick = remember(scope, context) {
        {
            // Closes the confirmation before the clear starts.
            confirmClearCache.value = false
            scope.launch { clearCacheBytes(context, cacheBytes) }
            // Makes the lambda return Unit instead of the Job from launch, so it matches onClick's
            // () -> Unit type.
            Unit
        }
    }
    TextButton(
        onClick = onClick,
        content = { ClearCacheLabel(cacheBytes) },
    )
}

/** 清空应用缓存目录（在 IO 线程），完成后把显示的缓存大小归零。 */
internal suspend fun clearCacheBytes(context: Context, cacheBytes: MutableLongState) {
    withContext(Dispatchers.IO) { context.cacheDir.deleteRecursively() }
    cacheBytes.longValue = 0L
}
