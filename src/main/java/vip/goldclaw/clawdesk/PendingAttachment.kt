package vip.goldclaw.clawdesk

import android.graphics.Bitmap
import java.util.UUID

/**
 * A file the user picked but hasn't sent yet.
 *
 * [fileId] is the server's file id once the upload finishes; [uploading] is true while it's in flight
 * (no [fileId] and no [error] yet). [thumb] is an optional preview bitmap; [mime] decides whether
 * the attachment counts as an image.
 */
data class PendingAttachment(
  val localId: String = UUID.randomUUID().toString(),
  val name: String,
  val mime: String,
  val thumb: Bitmap? = null,
  val fileId: String? = null,
  val error: String? = null,
) {
  /**
   * Only the MIME counts here; unlike MsgAttachment.isImage, the file extension is ignored.
   */
  val isImage: Boolean get() = mime.startsWith("image/")
  /**
   * Upload ends once either fileId or error is set.
   */
  val uploading: Boolean get() = fileId == null && error == null
}
