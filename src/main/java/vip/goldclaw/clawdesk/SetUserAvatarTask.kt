package vip.goldclaw.clawdesk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

// Applies a locally picked avatar, or removes it when jpeg is null: the local
// cache is updated first, then the avatar is shown and the server call is made
// best-effort. Nothing is applied once the login generation or session changed.
internal suspend fun AppStore.setUserAvatarTask(jpeg: ByteArray?, generation: Int, session: Api.FollowupSession) {
    if (jpeg == null) {
        val removed = withContext(Dispatchers.IO) { Api.saveAvatarCache(session, null) }
        // If removing the cache fails, the shown avatar and server copy stay unchanged.
        if (removed && generation == authGeneration && Api.isSessionCurrent(session)) {
            userAvatar = null
            withContext(Dispatchers.IO) {
                // Deletion errors are ignored; the local removal still stands.
                runCatching { Api.deleteAvatar(session) }
            }
        }
        return
    }
    // Undecodable bytes return early: nothing is cached, shown or uploaded.
    val bm = withContext(Dispatchers.IO) {
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    } ?: return
    // Cache locally before showing and uploading.
    val cached = withContext(Dispatchers.IO) { Api.saveAvatarCache(session, jpeg) }
    if (cached && generation == authGeneration && Api.isSessionCurrent(session)) {
        userAvatar = bm.asImageBitmap()
        withContext(Dispatchers.IO) {
            // Upload errors are ignored; the cached avatar stays shown.
            runCatching { Api.uploadAvatar(jpeg, session) }
        }
    }
}
