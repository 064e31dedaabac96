package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import vip.goldclaw.clawdesk.cards.PendingAction

/** 附件文件 → 按 300 采样解码的 Bitmap。 */
private suspend fun attachmentBitmap(index: Int, name: String, context: Context, action: PendingAction): Bitmap? =
    decodeSampled(fetchAttachment(context, action, index, name), 300)
