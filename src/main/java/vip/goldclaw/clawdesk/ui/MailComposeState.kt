/*
 * Keeps the compose flags in Compose state, so any composable that reads them recomposes when a
 * leave request is deferred.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 进程级的未发送草稿状态：撰写中 open 为真，键入后记 dirty。离开动作先经 leave()：
 * 草稿干净则立即执行，否则暂存为 pendingLeave，由界面弹窗让用户决定。
 */
object MailComposeState {
    var open by mutableStateOf(false)
    var dirty by mutableStateOf(false)
    var pendingLeave: (() -> Unit)? by mutableStateOf(null)
    /**
     * Plain field outside Compose state, so changing it triggers no recomposition.
     */
    var cancel: (() -> Unit)? = null

    fun leave(action: () -> Unit) {
        // A deferred request overwrites any earlier pending one, so only the latest action is
        // kept.
        if (open && dirty) pendingLeave = action else action()
    }
}
