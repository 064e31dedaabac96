/*
 * Runs decodeSampled on the file and returns null instead of throwing.
 */
package vip.goldclaw.clawdesk.ui

import android.graphics.Bitmap
import java.io.File

internal fun decodeImageOrNull(file: File): Bitmap? = runCatching { decodeSampled(file) }.getOrNull()
