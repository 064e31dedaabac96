/*
 * Creates a subscription order for a plan at the cycle currently held in the state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun buyPlan(plan: PaymentApi.SalePlan, selectedCycleState: MutableState<PaymentApi.Cycle>): PaymentApi.CreatedOrder =
    PaymentApi.createSubscriptionOrder(plan.id, selectedCycleState.value)
