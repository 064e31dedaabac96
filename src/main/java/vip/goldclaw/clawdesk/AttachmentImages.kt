/*
 * Turns raw image bytes into a smaller bitmap that is upright according to its EXIF orientation.
 * toJpeg re-encodes that bitmap as JPEG at quality 85, and thumbnail returns it directly. Both go
 * through decode, which reads the bounds first, decodes at a power-of-two sample size, and then
 * applies the remaining scale and rotation in one matrix pass.
 */
package vip.goldclaw.clawdesk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

object AttachmentImages {
    fun toJpeg(bytes: ByteArray, maxSide: Int = 2000): ByteArray? {
        val bitmap = decode(bytes, maxSide) ?: return null
        return ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            output.toByteArray()
        }
    }

    fun thumbnail(bytes: ByteArray, side: Int = 240): Bitmap? = decode(bytes, side)

    private fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bytes that cannot be decoded leave the bounds at zero or below, so they return null
        // here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Doubles the sample only while the long side would stay at least maxSide. For example,
        // 4500 px with maxSide 2000 stops at sample 2, which decodes about 2250 px.
        var sample = 1; while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val rotation = runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Flipped orientations and failed EXIF reads fall through to no rotation.
        val degrees = when (rotation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Images already within maxSide keep scale 1 and are never enlarged. The 2250 px case gets
        // 2000/2250, about 0.89.
        val scale = min(1f, maxSide.toFloat() / max(bitmap.width, bitmap.height))
        if (degrees == 0f && scale == 1f) return bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postScale(scale, scale); postRotate(degrees) }, true)
    }
}
