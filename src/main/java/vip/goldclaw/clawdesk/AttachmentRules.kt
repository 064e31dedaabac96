/*
 * Sets the per-message attachment limits and decides when a draft has content or may be sent. It
 * also builds the overflow notice and timestamped image file names.
 */
package vip.goldclaw.clawdesk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AttachmentRules {
    const val MAX_PER_MESSAGE = 10
    const val MAX_PHOTOS = 4

    fun room(items: List<PendingAttachment>) = (MAX_PER_MESSAGE - items.size).coerceAtLeast(0)

    fun hasContent(draft: String, items: List<PendingAttachment>) = draft.isNotBlank() || items.isNotEmpty()

    /**
     * Unlike hasContent, an attachment counts only once it has a fileId, and any item still
     * uploading blocks sending.
     */
    fun canSend(draft: String, items: List<PendingAttachment>): Boolean = (draft.isNotBlank() || items.any { it.fileId != null }) && items.none { it.uploading }

    fun overflowNote(dropped: Int) = "一条消息最多带 $MAX_PER_MESSAGE 个附件,多出的 $dropped 个没加上"

    fun timestampName(ext: String, index: Int = 0, now: Date = Date()): String {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)
        // Index 0 gives IMG_stamp.ext and index 1 gives IMG_stamp-2.ext, so suffixes start at 2.
        return if (index <= 0) "IMG_$stamp.$ext" else "IMG_$stamp-${index + 1}.$ext"
    }
}
