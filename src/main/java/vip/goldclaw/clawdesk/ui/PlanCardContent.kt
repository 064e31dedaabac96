/*
 * Captures a plan card's data, state flags and callbacks as a Compose function that takes a
 * composer and an int. Each time it is invoked, it passes everything unchanged to invokePlanCard.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composer
import vip.goldclaw.clawdesk.net.PaymentApi

// Recomposition callback: re-runs the plan card with the captured arguments.
internal class PlanCardContent(
    private val plan: PaymentApi.SalePlan,
    private val kind: PlanKind,
    private val quote: PaymentApi.Quote?,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val cycle: PaymentApi.Cycle,
    private val onCycleChange: (PaymentApi.Cycle) -> Unit,
    private val showDetails: Boolean,
    private val busy: Boolean,
    private val label: String?,
    private val onBuy: () -> Unit,
    private val onCancel: () -> Unit,
    private val onDetails: () -> Unit,
    private val changed: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Only the composer and the int come from the caller, while changed and defaultFlags keep the
     * values given at construction no matter how often this runs.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        invokePlanCard(
            plan, kind, quote, selected, enabled, cycle, onCycleChange, showDetails, busy, label,
            onBuy, onCancel, onDetails, changed, defaultFlags, p1, p2
        )
    }
}
