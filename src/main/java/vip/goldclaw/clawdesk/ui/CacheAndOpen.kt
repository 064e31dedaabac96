/*
 * Fetches a file into the local cache, then reports through Compose state: size and onOpen on
 * success, an ApiError message or fixed fallback text on failure.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.ApiError

/** Cache the file, then hand it to [onOpen]. */
internal suspend fun cacheAndOpen(
    context: Context,
    name: String,
    fileId: String,
    busy: MutableState<Boolean>,
    onOpen: (PreviewFile) -> Unit,
    size: MutableState<Long?>,
    error: MutableState<String>,
) {
    // Busy is cleared before either branch runs, so the spinner stops even when cache throws.
    runCatching { cache(context, name, fileId) }
        .also { busy.value = false }
        .onSuccess { file ->
            size.value = file.length()
            onOpen(
                PreviewFile(
                    name,
                    file.path,
                    null,
                    chatPreviewPath(fileId),
                ),
            )
        }
        .onFailure { error.value = (it as? ApiError)?.message ?: "下载失败" }
}
