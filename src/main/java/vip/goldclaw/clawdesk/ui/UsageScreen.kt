/*
 * Shows the plan and remaining compute, followed by a paged usage log for the selected time range.
 * A `LaunchedEffect` keyed on the range and `PurchaseNav.paidGeneration` hands all screen state to
 * `usageScreenRefresh`. `loadUsage` replaces the first page, and `loadMoreUsage` appends later
 * pages using the `nextBefore` cursor. Both share the `generation` counter: only `loadUsage`
 * increments it, and each call drops its result if the counter moved while waiting. A page that
 * arrives after a newer first-page load is therefore discarded.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * An all-zero summary, used before the first load and whenever a page carries no summary.
 */
private val NO_SUMMARY = Api.UsageSummary(0, 0, 0, 0)

/** 使用情况：当前套餐与剩余算力 + 按时间段（今天 / 7 天 / 30 天）的请求明细，每页 50 条。 */
@Composable
fun UsageScreen(store: AppStore) {
    val scope = rememberCoroutineScope()
    // Holds the plan data read by the rows below (`plan`, `info`, `active`, `failed`).
    val st = remember { PlanState() }
    // Shared request counter: `loadUsage` bumps it, and both loaders compare against it to discard
    // stale pages.
    val generation = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error. It is never null, which keeps the `isNotEmpty` checks
    // simple.
    val error = remember { mutableStateOf("") }
    // The range is a string key, starting at "today", and is passed straight to
    // `Api.usageRequests`.
    val range = remember { mutableStateOf("today") }
    val items = remember { mutableStateListOf<Api.UsageItem>() }
    val summary = remember { mutableStateOf(NO_SUMMARY) }
    // The paging cursor. An empty value means no further page and hides the "加载更多" button.
    val nextBefore = remember { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }

    // Reruns when the range changes or a payment bumps `paidGeneration`. `refreshing` is raised
    // before the refresh is handed off.
    LaunchedEffect(range.value, PurchaseNav.paidGeneration) {
        refreshing.value = true
        usageScreenRefresh(scope, st, generation, loading, error, range, items, summary, nextBefore, refreshing)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 32.dp)) {
        val plan = st.plan
        SettingsGroup(title = "套餐", rows = buildList<@Composable () -> Unit> {
            // `PlanNameRow` returns a composable lambda, and the trailing `()` invokes it inside
            // this row slot.
            add { PlanNameRow(plan, st)() }
            add {
                SettingsRow(
                    Icons.Outlined.Bolt, "剩余算力",
                    value = plan?.let { formatComputeWan(it.credits * 10000) } ?: if (st.failed) "—" else "…",
                )
            }
            // The concurrency row appears only for an active plan that reports `maxConcurrency`.
            st.info?.maxConcurrency?.takeIf { st.active }?.let { n -> add { ConcurrencyRow(n)() } }
            // The expiry row also requires an active plan and a non-null `endsAt`.
            plan?.endsAt?.takeIf { st.active }?.let { end -> add { ExpiryRow(end)() } }
        })
        // The range selector writes `range`, which restarts the effect above.
        RangeSegmentedControl(range)()
        Row(Modifier.fillMaxWidth().padding(horizontal = 28.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // These totals cover the current range and are replaced by each first-page load.
            val s = summary.value
            Text("${s.requests} 次请求", color = ink3(), fontSize = 13.sp)
            Text("共 ${formatComputeWan(s.totalTokens.toDouble())} tokens", color = ink3(), fontSize = 13.sp)
        }
        when {
            // Branch order matters. The spinner and the error text only show while the list is
            // empty, so a failed load-more leaves the existing rows in place without displaying
            // the error.
            loading.value && items.isEmpty() ->
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { ClawSpinner(Modifier.size(22.dp)) }
            error.value.isNotEmpty() && items.isEmpty() ->
                Text(error.value, color = badgeColor(), fontSize = 14.sp, modifier = Modifier.padding(28.dp))
            items.isEmpty() ->
                Text("这段时间没有使用记录", color = ink3(), fontSize = 14.sp, modifier = Modifier.padding(28.dp))
            else -> SettingsGroup(title = null, dividerInset = 16.dp, rows = items.map { item ->
                @Composable { UsageItemRow(item) }
            })
        }
        // The button needs both a cursor and at least one row.
        if (nextBefore.value.isNotEmpty() && items.isNotEmpty()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Disabled while a page is loading, so repeated taps cannot send the same cursor
                // twice.
                TextButton(enabled = !loadingMore.value, onClick = {
                    loadingMore.value = true
                    scope.launch {
                        // Runs on the composition scope, so it is cancelled if the screen leaves.
                        loadMoreUsage(generation, error, range, items, nextBefore)
                        // Cleared after success, failure or a discarded stale page alike.
                        loadingMore.value = false
                    }
                }) { Text(if (loadingMore.value) "加载中…" else "加载更多") }
            }
        }
    }
}

@Composable
private fun UsageItemRow(item: Api.UsageItem) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        // The title falls back from blank `requestText` to `requestKind`, then to "请求". It is
        // capped at two lines.
        Text(item.requestText.ifBlank { item.requestKind ?: "请求" }, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // `listOfNotNull` drops missing parts, so a row with only a time shows no stray " · "
            // separator.
            Text(
                listOfNotNull(shortTime(item.createdAt), item.modelDisplayName).joinToString(" · "),
                color = ink3(), fontSize = 12.5.sp,
            )
            // The token count appears only when the item reports one.
            item.totalTokens?.let { Text("${formatComputeWan(it.toDouble())} tokens", color = ink3(), fontSize = 12.5.sp) }
        }
    }
}

/**
 * 拉第一页明细。每次调用把 [generation] 加一；结果回来时若已有更新的调用，丢弃本次结果，
 * 所以快速切换时间段只显示最后一次选择的数据。
 */
internal suspend fun loadUsage(
    generation: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    range: MutableState<String>,
    items: SnapshotStateList<Api.UsageItem>,
    summary: MutableState<Api.UsageSummary>,
    nextBefore: MutableState<String>,
) {
    // The pre-increment means the first call captures gen = 1, and every later call makes earlier
    // ones stale.
    val gen = ++generation.intValue
    loading.value = true
    error.value = ""
    // `runCatching` runs inside the IO block, so failures come back as a `Result` and are handled
    // on the caller's context.
    val result = withContext(Dispatchers.IO) { runCatching { Api.usageRequests(range.value) } }
    // A stale result returns without touching anything, including `loading`, which now belongs to
    // the newer call.
    if (gen != generation.intValue) return
    result.onSuccess { page ->
        items.clear()
        items.addAll(page.items)
        summary.value = page.summary ?: NO_SUMMARY
        // A null cursor becomes "", which ends paging and hides the load-more button.
        nextBefore.value = page.nextBefore.orEmpty()
    }.onFailure { error.value = (it as? ApiError)?.message ?: "加载失败" }
    // Reached only by the latest call, after either success or failure.
    loading.value = false
}

/** 下一页：以上一页的 next_before 为游标追加；时间段已切换则丢弃。 */
private suspend fun loadMoreUsage(
    generation: MutableIntState,
    error: MutableState<String>,
    range: MutableState<String>,
    items: SnapshotStateList<Api.UsageItem>,
    nextBefore: MutableState<String>,
) {
    // Captures the counter without incrementing it, so a load-more never invalidates a first-page
    // load. A later `loadUsage` does discard this one.
    val gen = generation.intValue
    // With no cursor, the function returns before any request is made.
    val before = nextBefore.value.ifEmpty { return }
    val result = withContext(Dispatchers.IO) { runCatching { Api.usageRequests(range.value, before) } }
    // If a first-page load started meanwhile, for example after a range switch, this page is
    // dropped.
    if (gen != generation.intValue) return
    result.onSuccess { page ->
        val seen = items.map { it.id }.toHashSet()
        items.addAll(page.items.filter { it.id !in seen })
        // The cursor moves forward only on success. After a failure the same cursor is retried on
        // the next tap.
        nextBefore.value = page.nextBefore.orEmpty()
    }.onFailure { error.value = (it as? ApiError)?.message ?: "加载失败" }
}
