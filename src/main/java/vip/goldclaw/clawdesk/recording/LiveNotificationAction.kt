/*
 * Picks the notification's main button label: none while finishing, otherwise resume when paused
 * and pause when running.
 */
package vip.goldclaw.clawdesk.recording

/**
 * 通知栏录制控制动作的文案决策(纯函数,无 Android 依赖)。
 */
object LiveNotificationAction {
    const val PAUSE = "暂停"
    const val RESUME = "继续"

    /** 当前态下通知栏主按钮的文案;finishing 时没有可切换动作 → null(不展示按钮)。 */
    fun label(paused: Boolean, finishing: Boolean): String? =
        if (finishing) null else if (paused) RESUME else PAUSE
}
