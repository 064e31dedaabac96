/*
 * Turns a native prepay's code URL into a QR bitmap, passing 720 to qrBitmap.
 */
package vip.goldclaw.clawdesk.ui

import android.graphics.Bitmap
import vip.goldclaw.clawdesk.net.PaymentApi

/** 二维码位图。 */
internal fun prepayQrBitmap(prepay: PaymentApi.NativePrepay): Bitmap {
    return qrBitmap(prepay.codeUrl, 720)
}
