package vip.goldclaw.clawdesk.ui

// 拖动过程中把抽屉位置直接设为 v。
internal suspend fun snapPushDrawer(state: PushDrawerState, v: Float) = state.snapTo(v)
