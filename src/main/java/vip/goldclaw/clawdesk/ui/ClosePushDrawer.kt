package vip.goldclaw.clawdesk.ui

/** 关闭抽屉。 */
internal suspend fun closePushDrawer(state: PushDrawerState) = state.close()
