/*
 * Records AI consent on the IO dispatcher. If the login generation is unchanged and the user is
 * still logged in, it stores the consent version on success; on failure it logs out, flags that an
 * update is needed, or shows an error.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

internal suspend fun grantAiConsent(generation: Int, store: AppStore) {
  val result = withContext(Dispatchers.IO) {
    runCatching { Api.grantAiConsent() }
  }
  // A stale result returns early, so consentSubmitting is left unchanged.
  if (generation != store.authGeneration || !Api.isLoggedIn()) return@grantAiConsent
  result.onSuccess { store.aiConsentVersion = "2026-10-10" }
  result.onFailure { error ->
    when {
      // 登录态失效：退出登录。
      error is ApiError && error.status == 401 -> store.logout()
      // 协议版本不一致：标记需要更新并提示用户更新 App。
      error is ApiError && error.code == "AI_CONSENT_VERSION_MISMATCH" -> {
        store.consentNeedsUpdate = true
        store.consentGrantError = "告知内容已经更新,请更新 App 后再确认。"
      }
      // 其他失败只提示错误，不记为已同意。
      else -> store.consentGrantError =
        (error as? ApiError)?.message
          ?: "网络不太好,没能记下你的选择,请再试一次。"
    }
  }
  store.consentSubmitting = false
}
