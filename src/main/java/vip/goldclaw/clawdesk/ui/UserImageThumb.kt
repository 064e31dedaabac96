/*
 * Turns an image file into a nullable Bitmap through decodeSampled with 600.
 */
package vip.goldclaw.clawdesk.ui

import android.graphics.Bitmap

import java.io.File

suspend fun loadUserImageThumb(f: File): Bitmap? = decodeSampled(f, 600)
