package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * Re-read the server's AI-processing consent version. Nothing is applied if the auth generation
 * changed or the user is no longer logged in. A 401 logs out; any other failure sets
 * [AppStore.consentError].
 */
internal suspend fun AppStore.refreshAiConsent(generation: Int) {
    val result = refreshAiConsentMe()
    // Checked after the fetch: a logout or relogin during it makes the result stale.
    if (generation != authGeneration || !Api.isLoggedIn()) return
    result.onSuccess { aiConsentVersion = it.aiConsentVersion }
    val error = result.exceptionOrNull()
    if (error != null) {
        val api = error as? ApiError
        if (api?.status == 401) {
            logout()
        } else {
            consentError = "无法读取 AI 处理同意，请重试。"
        }
    }
    // An early return above leaves this flag unchanged.
    consentChecking = false
}
