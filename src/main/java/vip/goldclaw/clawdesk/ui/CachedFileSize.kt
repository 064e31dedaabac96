package vip.goldclaw.clawdesk.ui

import android.content.Context

/** Size of the cached copy, or null when it isn't on disk yet. */
suspend fun cachedFileSize(context: Context, name: String, fileId: String): Long? {
    val target = cacheTarget(context, name, fileId)
    // A zero-length file counts as not cached and yields null.
    return if (target.exists() && target.length() > 0) target.length() else null
}
