/*
 * Builds a payment poster from the QR bitmap and prepay details and saves it to the gallery; any
 * exception in either step yields false.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.graphics.Bitmap
import vip.goldclaw.clawdesk.net.PaymentApi

/** 构造海报并写入相册,返回是否成功。 */
internal fun savePosterToGallery(
    context: Context,
    code: Bitmap,
    prepay: PaymentApi.NativePrepay,
    order: PayingOrder,
): Boolean {
    return runCatching {
        val poster = posterBitmap(
            code,
            prepay.amount,
            prepay.subject.ifEmpty { order.title },
        )
        saveToGallery(context, poster)
    }.getOrDefault(false)
}
