/*
 * Fills the settings-screen states. The local cache size is measured first, then the plan, mailbox
 * and voice-catalogue requests run concurrently, and each result is written as it is awaited.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api

/**
 * 进设置页时拉取:本地缓存大小、Plan、邮箱地址与语音目录的 stepConsentRequired。
 * 邮箱地址为空时,若账号为 11 位则以账号拼出地址,否则为空串。
 */
internal suspend fun CoroutineScope.loadSettings(
    store: AppStore, context: Context,
    cacheBytes: MutableLongState, plan: MutableState<Api.Plan?>,
    mailboxAddress: MutableState<String>, stepConsentRequired: MutableState<Boolean>,
) {
    cacheBytes.longValue = withContext(Dispatchers.IO) { SettingsCache.size(context) }
    val pJob = async(Dispatchers.IO) { runCatching { Api.plan() }.getOrNull() }
    val mJob = async(Dispatchers.IO) { runCatching { Api.mailboxInfo() }.getOrNull() }
    val vJob = async(Dispatchers.IO) { runCatching { Api.callVoices() }.getOrNull() }
    plan.value = pJob.await()
    // An empty or failed server address falls back: an account of exactly 11 characters plus a
    // fixed domain, otherwise the empty string.
    mailboxAddress.value = mJob.await()?.address?.takeIf { it.isNotEmpty() }
        ?: (store.account?.let { if (it.length == 11) "${store.account}@mail.example" else null } ?: "")
    // runCatching turns a failed voices request into null, so the flag keeps its previous value.
    vJob.await()?.let { stepConsentRequired.value = it.stepConsentRequired }
}
