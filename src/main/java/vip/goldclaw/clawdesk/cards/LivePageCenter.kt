/*
 * Holds the Compose-observable state for live pages: the summary list, cached details, per-page
 * errors, loading and busy flags, notices and removed ids. Network calls run on the IO dispatcher,
 * and their results are applied back on the Main scope. Each launch records the current epoch and
 * drops its result if reset() has bumped it since. Pin and archive update local state first, then
 * call the server; on failure they roll back or forget the page. A successful detail load merges
 * its summary into the list and reports the seen revision.
 */
package vip.goldclaw.clawdesk.cards

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.CardsApi

/**
 * Live Page 的全局状态:列表、详情、置顶和移除。列表和详情的请求也从这里发起,
 * reset() 之后才返回的旧结果会被丢弃。
 */
internal object LivePageCenter {
    val pages = mutableStateListOf<LivePageSummary>()
    val details = mutableStateMapOf<String, LivePage>()
    val detailErrors = mutableStateMapOf<String, String>()
    val loadingDetail = mutableStateMapOf<String, Boolean>()
    /**
     * Per-page guard for setPinned and archive; set before the request and removed in finally, so
     * a second tap on the same page is ignored until the first finishes.
     */
    val busy = mutableStateMapOf<String, Boolean>()
    val notices = mutableStateMapOf<String, String>()
    /**
     * Used as a set (only keys are read); refresh results are filtered through it, and it is
     * cleared only by reset().
     */
    val goneIds = mutableStateMapOf<String, Boolean>()

    /** 当前打开的页面;close() 或页面被移除时清掉。 */
    var presentedPageId by mutableStateOf<String?>(null)
        private set

    var refreshCount by mutableStateOf(0)
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main means every state
     * write after withContext happens on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Allows only one list refresh at a time; reset() clears it because a stale refresh skips its
     * own finally reset.
     */
    private var refreshing = false
    private var fetchedAt: Long? = null
    private var epoch = 0

    val pinned: List<LivePageSummary> get() = LivePagePolicy.pinnedPages(pages)

    /** 列表和详情里,取更新的那份摘要。 */
    fun latest(id: String): LivePageSummary? =
        LivePagePolicy.newer(pages.firstOrNull { it.id == id }, details[id]?.summary)

    /** 给行和标题用的摘要:把引用里的摘要和已知的最新摘要合起来。 */
    fun effective(ref: LivePageRef): LivePageSummary =
        LivePagePolicy.effective(ref.summary, latest(ref.summary.id))

    /** 已知被移除的页面,在渲染行之前就剔除。 */
    fun visible(ref: LivePageRef?): LivePageRef? = LivePagePolicy.visible(ref, goneIds.keys)

    /** 把引用里的摘要记到列表里。 */
    fun remember(ref: LivePageRef?) {
        ref?.summary?.let { merge(it) }
    }

    private fun merge(s: LivePageSummary) {
        // An equal revision also replaces: with 5 stored, an incoming 5 overwrites it and an
        // incoming 4 is dropped.
        val i = pages.indexOfFirst { it.id == s.id }
        when {
            // 更旧的摘要不覆盖已有的较新摘要。
            i >= 0 -> if (s.revision >= pages[i].revision) pages[i] = s
            else -> {
                // 新页面加进来后,置顶的排在前面。
                val all = pages.toList() + s
                pages.clear()
                // filter keeps the original order, so a new page lands last within its pinned or
                // unpinned group.
                pages.addAll(all.filter { it.pinned })
                pages.addAll(all.filter { !it.pinned })
            }
        }
    }

    /** 未登录、正在刷新,或策略认为还不用刷新时,什么都不做。 */
    fun refresh(force: Boolean = false, loggedIn: Boolean = true) {
        val now = System.currentTimeMillis()
        if (!loggedIn || refreshing || !LivePagePolicy.shouldRefresh(fetchedAt, now, force)) return
        refreshing = true
        // reset() 会推进 epoch;在那之后才返回的结果直接丢弃,不写进新的状态。
        val started = epoch
        scope.launch {
            try {
                // Any exception becomes null, so a failed fetch leaves the list and fetchedAt
                // unchanged; the finally block still unlocks refreshing for a retry.
                val fresh = withContext(Dispatchers.IO) { runCatching { CardsApi.livePages() }.getOrNull() }
                if (fresh == null || started != epoch) return@launch
                pages.clear()
                // 排除已知被移除的页面。
                pages.addAll(fresh.filter { it.id !in goneIds })
                fetchedAt = System.currentTimeMillis()
                refreshCount += 1
                // 打开的页面,若远端 revision 更新就重新拉一次正文。
                presentedPageId?.let { id ->
                    val remote = fresh.firstOrNull { it.id == id } ?: return@let
                    // With no cached detail this is -1, so any remote revision of 0 or more
                    // triggers a reload.
                    val localRev = details[id]?.summary?.revision ?: -1
                    if (remote.revision > localRev) loadDetail(id)
                }
            } finally {
                // After a reset, a newer refresh may already own the flag, so a stale coroutine
                // must not clear it.
                if (started == epoch) refreshing = false
            }
        }
    }

    fun loadDetail(id: String) {
        // Deduplicates per id; a second call while one is loading does nothing.
        if (loadingDetail[id] == true) return
        loadingDetail[id] = true
        val started = epoch
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { runCatching { CardsApi.livePage(id) } }
                if (started != epoch) return@launch  // reset() 已跑过,见 refresh()
                result
                    .onSuccess {
                        // A page forgotten while this request was in flight is not brought back.
                        if (id in goneIds) return@onSuccess
                        details[id] = it
                        detailErrors.remove(id)
                        merge(it.summary)
                        markSeen(id)
                    }
                    .onFailure { error ->
                        detailErrors[id] = when ((error as? ApiError)?.status) {
                            404 -> "这个页面已经不在了"
                            else -> (error as? ApiError)?.message ?: "页面没拉下来,稍后再试"
                        }
                    }
            } finally {
                // 不管成败都清掉加载标记,出错后还能重试。
                if (started == epoch) loadingDetail.remove(id)
            }
        }
    }

    fun open(id: String) {
        presentedPageId = id
        notices.remove(id)  // 清掉旧的提示
        // Marks seen with the summary known now; a successful loadDetail marks it again with the
        // fresher revision.
        markSeen(id)
        loadDetail(id)
    }

    fun close() {
        presentedPageId = null
    }

    /** 乐观清掉"新"提示,然后把此进度持久化。 */
    private fun markSeen(id: String) {
        val page = latest(id) ?: return
        // A null result means there is nothing to report, so no local change and no request
        // happen.
        val seenRevision = LivePagePolicy.seenRevisionToReport(page) ?: return
        val marked = LivePagePolicy.markingSeen(pages.toList(), id, seenRevision)
        pages.clear()
        pages.addAll(marked)
        // Only raises the cached detail's seenRevision; it never lowers it.
        details[id]?.let { if (seenRevision > it.summary.seenRevision) details[id] = it.copy(summary = it.summary.copy(seenRevision = seenRevision)) }
        // Fire-and-forget with no epoch check; a failure is swallowed and the local change stays.
        scope.launch(Dispatchers.IO) { runCatching { CardsApi.patchLivePage(id, seenRevision = seenRevision) } }
    }

    /**
     * 置顶切换。页面不在 [pages] 里时先加进去,再乐观更新本地状态。同页已有
     * 操作在进行或已知被移除时忽略;失败时把本地改动撤回。
     */
    fun setPinned(summary: LivePageSummary, pinned: Boolean) {
        val id = summary.id
        if (busy[id] == true || id in goneIds) return  // 同页重复点击吞掉
        notices.remove(id)
        // Ensures applyPinned finds an entry to rewrite.
        if (pages.none { it.id == id }) pages.add(summary)
        applyPinned(id, pinned)
        busy[id] = true
        val started = epoch
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { runCatching { CardsApi.patchLivePage(id, pinned = pinned) } }
                if (started != epoch) return@launch  // reset() 已跑过,见 refresh()
                result
                    .onSuccess { fresh ->
                        fresh?.let { merge(it) }
                        // Reloads the list for the server's ordering; if a refresh is already
                        // running, this call is skipped.
                        refresh(force = true)
                    }
                    .onFailure { error ->
                        val api = error as? ApiError
                        // When the status counts as gone, the page is dropped instead of rolled
                        // back.
                        if (LivePagePolicy.isGone(api?.status)) forget(id) else {
                            applyPinned(id, !pinned)
                            notices[id] = api?.message ?: if (pinned) "没钉上,稍后再试" else "没取消成功,稍后再试"
                        }
                    }
            } finally {
                if (started == epoch) busy.remove(id)
            }
        }
    }

    private fun applyPinned(id: String, pinned: Boolean) {
        val rewired = LivePagePolicy.settingPinned(pages.toList(), id, pinned)
        pages.clear(); pages.addAll(rewired)
        details[id]?.let { details[id] = it.copy(summary = it.summary.copy(pinned = pinned)) }
    }

    /** 同页已有操作在进行时忽略。 */
    fun archive(id: String) {
        if (busy[id] == true) return
        notices.remove(id)
        busy[id] = true
        val started = epoch
        scope.launch {
            try {
                // Success forgets the page, which also closes it if it is open.
                val result = withContext(Dispatchers.IO) { runCatching { CardsApi.archiveLivePage(id) } }
                if (started != epoch) return@launch  // reset() 已跑过,见 refresh()
                result
                    .onSuccess { forget(id) }
                    .onFailure { error ->
                        val api = error as? ApiError
                        if (LivePagePolicy.isGone(api?.status)) forget(id) else {
                            notices[id] = api?.message ?: "没移除成功,稍后再试"
                        }
                    }
            } finally {
                if (started == epoch) busy.remove(id)
            }
        }
    }

    /** 把页面记为已移除,并从列表和详情里去掉;正打开着就关掉。 */
    private fun forget(id: String) {
        // Keeps later refresh and loadDetail results from re-adding this id.
        goneIds[id] = true
        pages.removeAll { it.id == id }
        details.remove(id)
        if (presentedPageId == id) close()
    }

    /** 把单例恢复成初始状态。 */
    fun reset() {
        // Bumped first, so any coroutine that finishes later sees a mismatch and discards its
        // result.
        epoch += 1  // 在途请求的结果作废,见 refresh()
        pages.clear()
        details.clear(); detailErrors.clear(); loadingDetail.clear()
        busy.clear(); notices.clear()
        goneIds.clear()
        fetchedAt = null
        refreshing = false
        close()
    }
}
