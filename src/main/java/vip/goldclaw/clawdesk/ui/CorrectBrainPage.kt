/*
 * Both functions run their network call on the IO dispatcher and write the results into state the
 * caller owns. correctBrainPage hands off to loadBrainPage on a delete or on any failure. A
 * successful non-delete correction never touches loading.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 提交纠错：删除成功后重新加载，其余动作标记为已纠正；失败时显示错误并重新加载。
 */
suspend fun correctBrainPage(
    page: Api.BrainPage,
    action: String,
    bullet: String,
    expected: String,
    error: MutableState<String?>,
    bullets: MutableState<List<String>>,
    loading: MutableState<Boolean>,
    corrected: MutableState<Set<String>>,
) {
    // runCatching inside withContext turns a thrown exception into a Result, so the callbacks
    // below run back on the caller's context.
    withContext(Dispatchers.IO) { runCatching { Api.brainCorrect(page.id, action, bullet, expected) } }
        .onSuccess {
            error.value = null
            // The delete path's reload also clears loading.
            if (action == "delete") loadBrainPage(page, bullets, error, loading)
            else corrected.value = corrected.value + bullet
        }
        .onFailure {
            // Non-ApiError failures, or an ApiError with a null message, fall back to generic
            // text.
            error.value = (it as? ApiError)?.message ?: "提交失败"
            loadBrainPage(page, bullets, error, loading)
        }
}

/** 读取该页的 bullet;失败时保留旧列表并显示错误。两种结果都结束 loading。 */
suspend fun loadBrainPage(
    page: Api.BrainPage,
    bullets: MutableState<List<String>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { runCatching { Api.brainBullets(page.id) } }
        .onSuccess { bullets.value = it }
        .onFailure { error.value = (it as? ApiError)?.message ?: "读取失败" }
    // This runs after either outcome, so loading ends even when the old list is kept.
    loading.value = false
}
