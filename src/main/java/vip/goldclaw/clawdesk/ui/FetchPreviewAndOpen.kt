/*
 * Wraps a suspending preview download so that its result drives Compose state: a busy flag, an
 * error message and an open callback.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * A failure that is not an ApiError, or an ApiError whose message is null, shows the fixed
 * fallback text instead.
 */
internal suspend fun fetchPreviewAndOpen(
    context: Context,
    file: Api.RemoteFile,
    area: String,
    onOpen: (PreviewFile) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // 下载结束后先取消忙碌状态，成功则打开预览，失败则记录错误信息。
    runCatching { fetchForPreview(context, file, area) }
        .also { busy.value = false }
        .fold(
            { onOpen(it) },
            { e -> error.value = (e as? ApiError)?.message ?: "下载失败" },
        )
}
