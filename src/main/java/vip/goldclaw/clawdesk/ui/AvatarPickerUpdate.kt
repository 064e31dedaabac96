/*
 * Finishes an avatar pick: it turns the picked image into square JPEG bytes on the IO dispatcher,
 * then either gives them to the store or sets a hint.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vip.goldclaw.clawdesk.AppStore

/**
 * 头像选图回来之后的后半段:在 IO 线程把图片裁成正方形 JPEG;读不出来就不改头像,
 * 只把提示写进 [hintState]。
 */
class AvatarPickerUpdate(
    private val store: AppStore,
    private val context: Context,
    private val uri: Uri,
    private val hintState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // runCatching turns any thrown error into null, so every failure takes the hint path.
        val bytes = withContext(Dispatchers.IO) { runCatching { squareAvatarJpeg(context, uri) }.getOrNull() }
        if (bytes != null) store.setUserAvatar(bytes) else hintState.value = "这张图片读不出来,换一张试试"
    }
}
