package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableFloatState

// 松手后按横向速度（换算为相对行程的比例）落定到开或关。
internal suspend fun settlePushDrawer(
    state: PushDrawerState,
    open: Boolean,
    vx: Float,
    travelPx: MutableFloatState,
) = state.settle(open, vx / travelPx.floatValue)
