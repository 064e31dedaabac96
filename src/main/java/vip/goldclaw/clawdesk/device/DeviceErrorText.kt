/*
 * Picks Chinese user-facing text for a failed device request, trying branches top to bottom.
 */
package vip.goldclaw.clawdesk.device

import java.io.InterruptedIOException

import vip.goldclaw.clawdesk.net.ApiError

/** User-facing text for a failed device request. */
internal fun deviceErrorText(error: Throwable): String = when {
    // BAD_RESPONSE outranks a 401 or 404 status.
    error is ApiError && error.code == "BAD_RESPONSE" -> "服务器暂时不可用，请稍后重试。"
    error is ApiError && error.status == 401 -> "登录已过期，请重新登录。"
    error is ApiError && error.status == 404 -> "设备服务暂未就绪，请稍后重试。"
    // Other ApiErrors show their own message.
    error is ApiError -> error.message
    error is InterruptedIOException -> "读取设备超时，请检查手机网络后重试。"
    else -> "网络连接失败，请检查网络后重试。"
}
