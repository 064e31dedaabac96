package vip.goldclaw.clawdesk.ui

import android.graphics.Bitmap

import java.io.File

/** Decodes an inline image, downsampled with a 1200 px limit. */
suspend fun decodeInlineImage(f: File): Bitmap? = decodeSampled(f, 1200)
