/*
 * Keeps live per-card state for action cards in Compose-observable maps keyed by card id, so every
 * view reading them sees the same latest copy, in-flight action, notice, draft and edit flag.
 * confirm and cancel mark the card busy, call CardsApi on the IO dispatcher, and then either store
 * the server reply through apply or map the failure via ActionCardPolicy into a notice, a reopened
 * editor or a refresh. refresh and pollWhileSending pull the server copy into latest. Async paths
 * record epoch when they start and drop their result if reset has bumped it since.
 */
package vip.goldclaw.clawdesk.cards

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.CardsApi

/**
 * 动作卡的生命周期中心。
 *
 * 消息里的动作卡只是创建那一刻的快照,用户确认/取消之后状态会变 —— 所以这里维护"按卡 id 最新一份"
 * 的 effective 真相:气泡行和详情面板读同一份,不会一边显示已发送、另一边还能确认。
 *
 * - busy 每卡一个在途动作,重复点击直接吃掉 —— 二次确认就是重复发邮件,必须防。
 * - 异步请求前后比 epoch,session 重置后不让旧响应复活已删除的卡。
 */
object ActionCardCenter {

    /** id → 服务端最新一份动作卡。 */
    val latest = mutableStateMapOf<String, PendingAction>()
    /** id → 在途动作。 */
    val busy = mutableStateMapOf<String, ActionCardPolicy.Busy>()
    /** id → 这次动作没能完成的原因。 */
    val notices = mutableStateMapOf<String, String>()
    /** id → 编辑中的草稿。 */
    val drafts = mutableStateMapOf<String, ActionCardPolicy.Draft>()
    /** id → 是否展开编辑区。 */
    val editing = mutableStateMapOf<String, Boolean>()

    /**
     * Session counter that async work compares against. Only reset changes it, so any mismatch
     * means the state the work was started for has been wiped.
     */
    private var epoch = 0
    /**
     * Ids with a running poll loop. A false return from add is what stops a second loop starting
     * for the same card.
     */
    private val polling = HashSet<String>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main means the map
     * writes after each withContext run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 拿一张卡最新可用的那份 —— 消息原样为底,服务端见过新的就以新的为准。 */
    fun effective(own: PendingAction): PendingAction =
        ActionCardPolicy.effective(own, latest[own.id])

    /** 清掉全部流转状态,飞行中的异步靠 epoch 作废。 */
    fun reset() {
        // Example: a confirm starts at epoch 3 and reset makes it 4. The reply then fails the 3 ==
        // 4 check and is discarded, and its finally leaves busy alone.
        epoch++
        latest.clear(); busy.clear(); notices.clear(); drafts.clear()
        editing.clear(); polling.clear()
    }

    /** 进入编辑:已有草稿优先,出错重试时用户输入不丢。 */
    fun beginEdit(action: PendingAction) {
        // Seeds the draft from action.email only when none exists, so a retry after a failed send
        // reopens what the user typed.
        if (drafts[action.id] == null) drafts[action.id] = ActionCardPolicy.Draft(action.email)
        editing[action.id] = true
    }

    fun endEdit(id: String) {
        editing.remove(id)
    }

    fun updateDraft(id: String, change: (ActionCardPolicy.Draft) -> ActionCardPolicy.Draft) {
        // With no draft the update is ignored, so beginEdit has to run first.
        val current = drafts[id] ?: return
        drafts[id] = change(current)
    }

    /**
     * 确认发送。busy 非空直接吃掉(不查状态、不发请求、不报错 —— 重复点击是预期内的);其余一律
     * 交服务端判决,本地不提前判"已执行"。
     */
    fun confirm(action: PendingAction) {
        val id = action.id
        if (busy[id] != null) return
        val draft = drafts[id]
        // 校验失败直接打开编辑 + 行内提示,不发请求。
        ActionCardPolicy.validate(draft)?.let { why ->
            notices[id] = why
            editing[id] = true
            return
        }
        // The field changes are computed from the draft as it stands now, before the launch, so
        // later edits do not reach this request.
        val changes = ActionCardPolicy.changedFields(action.email, draft)
        val startedEpoch = epoch
        // busy is set synchronously before launching, so a second tap that comes in before the
        // coroutine runs is already swallowed by the check above.
        busy[id] = ActionCardPolicy.Busy.Confirming
        notices.remove(id)
        editing.remove(id)
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    runCatching { CardsApi.confirmAction(id, changes) }
                }
                if (startedEpoch != epoch) return@launch // session 已重置,丢弃
                if (res.isSuccess) {
                    apply(res.getOrThrow())
                    return@launch
                }
                val err = res.exceptionOrNull()
                val api = err as? ApiError
                // A non-ApiError failure, such as a network exception, reaches the policy as
                // status 0 with a null code and message.
                when (val f = ActionCardPolicy.confirmFailure(api?.status ?: 0, api?.code, api?.message)) {
                    is ActionCardPolicy.ConfirmFailure.Validation -> {
                        notices[id] = f.message
                        beginEdit(action)
                    }
                    is ActionCardPolicy.ConfirmFailure.NotPending -> {
                        // refresh goes through apply, which clears the notice, so the notice
                        // derived from the refreshed status is set afterwards.
                        val n = refresh(id)
                        if (startedEpoch != epoch) return@launch // session 已重置,丢弃
                        val notice = ActionCardPolicy.noticeAfterRefresh(n?.status, f.message)
                        notice?.let { notices[id] = it } ?: notices.remove(id)
                    }
                    is ActionCardPolicy.ConfirmFailure.SendFailed -> {
                        // Shows a local failed copy but keeps the draft, so the user can edit and
                        // retry. The refresh then replaces latest with the server copy if it is
                        // reachable.
                        apply(action.copy(status = "failed", error = f.message), keepDraft = true)
                        refresh(id)
                    }
                    is ActionCardPolicy.ConfirmFailure.Unknown -> {
                        // 请求可能压根没到服务端,别自己宣布"已发送"。刷一下,以服务端为准。
                        val n = refresh(id)
                        if (startedEpoch != epoch) return@launch // session 已重置,丢弃
                        // A null result means the refresh failed, so the policy message is shown.
                        // If the card is still Pending the confirm did not take effect. Any other
                        // status leaves the notice that refresh cleared.
                        if (n == null) {
                            notices[id] = f.message
                        } else if (ActionCardPolicy.status(n.status) == ActionCardPolicy.Status.Pending) {
                            notices[id] = "\u521a\u624d\u6ca1\u8fde\u4e0a,\u90ae\u4ef6\u8fd8\u6ca1\u53d1\u51fa,\u53ef\u4ee5\u518d\u70b9\u4e00\u6b21\u53d1\u9001"
                        }
                    }
                }
            } finally {
                // After a reset busy was already cleared and may now hold a newer action for the
                // same id, so it is removed only when the epoch is unchanged.
                if (startedEpoch == epoch) {
                    busy.remove(id)
                }
            }
        }
    }

    /** 取消。同卡已有在途动作时直接忽略。 */
    fun cancel(action: PendingAction) {
        val id = action.id
        if (busy[id] != null) return
        val startedEpoch = epoch
        busy[id] = ActionCardPolicy.Busy.Cancelling
        notices.remove(id)
        editing.remove(id)
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    runCatching { CardsApi.cancelAction(id) }
                }
                if (startedEpoch != epoch) return@launch
                if (res.isSuccess) {
                    apply(res.getOrThrow())
                    return@launch
                }
                val err = res.exceptionOrNull()
                val api = err as? ApiError
                // The policy decides from status and code whether the card may already have moved
                // on. Otherwise a fixed retry notice is shown.
                if (ActionCardPolicy.cancelNeedsRefresh(api?.status ?: 0, api?.code)) {
                    val n = refresh(id)
                    val notice = ActionCardPolicy.noticeAfterRefresh(n?.status, api?.message)
                    notice?.let { notices[id] = it } ?: notices.remove(id)
                } else {
                    notices[id] = "\u6ca1\u53d6\u6d88\u6210\u529f,\u518d\u8bd5\u4e00\u6b21"
                }
            } finally {
                if (startedEpoch == epoch) {
                    busy.remove(id)
                }
            }
        }
    }

    /**
     * 卡片处于 sending 时轮询服务端,直到离开 sending、次数用尽或 session 重置。
     * 有在途动作或已在轮询时不重复启动。
     */
    fun pollWhileSending(id: String) {
        // Won't poll while a confirm or cancel owns the card, nor twice for one id.
        if (busy[id] != null || !polling.add(id)) return
        val startedEpoch = epoch
        scope.launch {
            try {
                var attempts = 0
                while (attempts < ActionCardPolicy.SENDING_POLL_LIMIT) {
                    delay(ActionCardPolicy.SENDING_POLL_INTERVAL_MS)
                    // Checked after each delay, so a reset during the wait stops the loop before
                    // another request is made.
                    if (startedEpoch != epoch) break
                    val n = refresh(id)
                    // A failed refresh returns null, counts as an attempt and keeps the loop
                    // going. Only a real non-Sending status ends it early.
                    if (n != null && ActionCardPolicy.status(n.status) != ActionCardPolicy.Status.Sending) {
                        break
                    }
                    attempts++
                }
            } finally {
                // After a reset polling was already cleared and a new loop may own the id, so the
                // entry is removed only when the epoch is unchanged.
                if (startedEpoch == epoch) polling.remove(id)
            }
        }
    }

    /** 从服务端拿最新一份;请求失败或期间 session 已重置时返回 null。 */
    private suspend fun refresh(id: String): PendingAction? {
        val startedEpoch = epoch
        val fresh = withContext(Dispatchers.IO) { runCatching { CardsApi.getAction(id) }.getOrNull() }
            ?: return null
        // The epoch is rechecked after the IO hop so that a stale copy never lands in the freshly
        // cleared maps.
        if (startedEpoch != epoch) return null
        // 终态落成新卡,清掉创建期草稿(下次编辑从新值开始);还在等人定夺的保留草稿。
        apply(fresh, keepDraft = ActionCardPolicy.status(fresh.status).isActionable)
        return fresh
    }

    private fun apply(action: PendingAction, keepDraft: Boolean = false) {
        // Every apply clears the card's notice. Callers that want one must set it after applying.
        latest[action.id] = action
        notices.remove(action.id)
        if (!keepDraft) {
            drafts.remove(action.id)
            editing.remove(action.id)
        }
    }
}
