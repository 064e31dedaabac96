/*
 * Collects the plan rows into one untitled settings group in a fixed order: name, concurrency,
 * expiry, share; the name row always appears.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.net.Api

private class PlanUsageItems(
    private val st: PlanState,
    private val plan: Api.Plan?,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        buildList<@Composable () -> Unit> {
            add { PlanNameRow(plan, st)() }
            // Added only when st.active is true and maxConcurrency is non-null.
            st.info?.maxConcurrency?.takeIf { st.active }?.let { n ->
                add { ConcurrencyRow(n)() }
            }
            plan?.endsAt?.takeIf { st.active }?.let { end ->
                add { ExpiryRow(end)() }
            }
            // Added whenever plan is loaded, even when st is inactive.
            if (plan != null) add(BullShareRow)
        }.let { SettingsGroup(null, rows = it) }
    }
}
