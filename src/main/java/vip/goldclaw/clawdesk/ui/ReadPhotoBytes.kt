package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.net.Uri

/** Reads a picture's bytes by URI; null if no stream could be opened. */
private fun readPhotoBytes(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
