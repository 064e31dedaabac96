/*
 * Runs one refresh cycle: a plan reload is launched on the given scope, the usage fetch runs in
 * the caller's coroutine, and the plan job is then awaited before the refreshing flag is cleared.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.net.Api

internal suspend fun usageScreenRefresh(
  scope: CoroutineScope,
  st: PlanState,
  generation: MutableIntState,
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  range: MutableState<String>,
  items: SnapshotStateList<Api.UsageItem>,
  summary: MutableState<Api.UsageSummary>,
  nextBefore: MutableState<String>,
  refreshing: MutableState<Boolean>
) {
  // Plan state reloads alongside the usage fetch; refreshing ends once both are done.
  val planJob = scope.launch { loadPlanState(st) }
  loadUsage(
    generation = generation,
    loading = loading,
    error = error,
    range = range,
    items = items,
    summary = summary,
    nextBefore = nextBefore
  )
  // Without this join, refreshing could turn false while the plan reload is still running.
  planJob.join()
  refreshing.value = false
}
