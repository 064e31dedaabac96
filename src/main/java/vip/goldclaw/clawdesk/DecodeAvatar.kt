/*
 * Decodes a Found fetch's whole byte array into a Bitmap, null if undecodable; other variants
 * throw.
 */
package vip.goldclaw.clawdesk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import vip.goldclaw.clawdesk.net.Api

internal fun Api.AvatarFetch.decodeAvatar(): Bitmap? {
    val found = this as Api.AvatarFetch.Found
    return BitmapFactory.decodeByteArray(found.bytes, 0, found.bytes.size)
}
