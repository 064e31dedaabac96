/*
 * Suspends the caller until the given plan state's load call returns.
 */
package vip.goldclaw.clawdesk.ui

internal suspend fun loadPlanState(st: PlanState) {
  st.load()
}
