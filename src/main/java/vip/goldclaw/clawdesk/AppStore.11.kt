package vip.goldclaw.clawdesk

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.TurnCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.ui.LiveMarkFeed
import vip.goldclaw.clawdesk.ui.LiveToolMark
import vip.goldclaw.clawdesk.voice.VoicePlayer

class AppStore : ViewModel() {
    private val reveal = ReplyReveal(this)
    private val messages = mutableStateListOf<ChatMsg>()
    private val queuedSends = mutableStateListOf<QueuedSend>()
    internal var activeTurnReply: ChatMsg? = null
    private var activeTurnConversation: String? = null
    private val liveToolMarks = mutableStateListOf<LiveToolMark>()

    /**
     * Fresh message rows inherit voice metadata from the previous list by
     * matching assistant text, pairing from the newest end. When the ids
     * differ, the voice player is rekeyed to the new id.
     */
    private fun carryOverVoiceState(previous: List<ChatMsg>) {
        if (previous.isEmpty()) return
        val previousByText = previous
            .filter { it.role == "assistant" && !it.streaming }
            .groupBy { it.text }
        val currentByText = messages.indices
            .filter { messages[it].role == "assistant" }
            .groupBy { messages[it].text }
        for ((text, currentIndexes) in currentByText) {
            val matches = previousByText[text] ?: continue
            // Pairs are matched from the newest end, and zip stops at the shorter list. With two
            // old and three new rows of the same text, only the two newest new rows are paired;
            // the oldest new row is left as is.
            for ((oldMessage, index) in matches.asReversed().zip(currentIndexes.asReversed())) {
                val current = messages[index]
                val retargetedVoiceKey = oldMessage.id != current.id
                if (retargetedVoiceKey) {
                    VoicePlayer.rekey(oldMessage.id, current.id)
                }
                // Voice is only filled in where the new row has none. Voice already on the new row
                // is never overwritten.
                if (oldMessage.allVoices.isNotEmpty() && current.allVoices.isEmpty()) {
                    messages[index] = current.copy(
                        voice = oldMessage.voice,
                        moreVoices = oldMessage.moreVoices,
                        voiceKey = oldMessage.voiceKey,
                    )
                }
            }
        }
    }

    private fun stopVoiceIfOrphaned() {
        // The streaming owner and the playing owner are checked separately. Either one no longer
        // being in the list stops playback.
        VoicePlayer.streamingKey?.let { owner ->
            if (messages.none { it.id == owner }) VoicePlayer.stop()
        }
        VoicePlayer.playingOwner?.let { owner ->
            if (messages.none { it.id == owner }) VoicePlayer.stop()
        }
    }

    // Stop voice when the view model is cleared, not on backgrounding.
    override fun onCleared() {
        VoicePlayer.stop()
        super.onCleared()
    }

    /** Streaming reply update. reset=true is a full replacement that also
     *  clears the live tool marks. */
    internal fun replaceStreaming(replyId: String, full: String, reset: Boolean = false) {
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(text = full, streaming = true)
        }
        // Marks no longer fit when the new text does not extend the shown text.
        val prior = messages.firstOrNull { it.id == replyId && it.role == "assistant" }
        // This must be read before the row is overwritten below. With shown "Hello wor", the full
        // text "Hello world" keeps the marks, but "Hi" clears them.
        val prefixBroken = prior != null && !full.startsWith(prior.text)
        if (prefixBroken) liveToolMarks.clear()
        if (reset) liveToolMarks.clear()
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(text = full, streaming = true)
        // A true result from the reveal also invalidates the marks.
        if (reveal.update(replyId, full, reset)) liveToolMarks.clear()
    }

    internal fun applyStreamFinal(replyId: String, s: String) {
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(text = s)
        }
        // The final text is applied in full; marks are cleared when it does
        // not extend the shown text.
        val prior = messages.firstOrNull { it.id == replyId && it.role == "assistant" }
        val prefixBroken = prior != null && !s.startsWith(prior.text)
        if (prefixBroken) liveToolMarks.clear()
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(text = s)
        reveal.finish(replyId, s)
    }

    /** Attaches reply option suggestions to the reply; an empty list is ignored. */
    internal fun applyReplyOptions(replyId: String, options: List<String>) {
        // Returning early keeps earlier suggestions from being wiped by an empty update.
        if (options.isEmpty()) return
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(replyOptionSuggestions = options)
        }
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(replyOptionSuggestions = options)
    }

    internal fun applyCards(replyId: String, cards: TurnCards) {
        // Empty cards neither replace the reply's cards nor reach LivePageCenter.
        if (cards.isEmpty()) return
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(cards = cards)
        }
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(cards = cards)
        LivePageCenter.remember(cards.livePage)
    }

    internal fun noteSteer(replyId: String, followupId: String, clientId: String) {
        // The followup is persisted before the streaming check, so it is recorded even when the
        // reply has already stopped streaming.
        if (FollowupSafety.markSteerConsumed(queuedSends, followupId, clientId)) {
            persistFollowups()
        }
        val msg = messages.firstOrNull { it.id == replyId && it.role == "assistant" && it.streaming }
            ?: return
        // The mark is placed at the current end of the shown text.
        LiveMarkFeed.steer(liveToolMarks, msg.text.length) {
            reveal.noteMark(replyId, it)
        }
    }

    /**
     * App went to background. Voice is not stopped; only the reply reveal
     * is snapped.
     */
    fun onAppBackground() {
        reveal.snap()
    }

    // ── Polling ────────────────────────────────────────────────────────────

    /**
     * One poll of a task:
     *  • apply the delivery receipt and the process snapshot, if present;
     *  • "succeeded" → final text, usage, reply options and cards;
     *  • "failed" → failure, or stopped when the task was stopped;
     *  • "canceled"/"cancelled" → stopped with the landed content;
     *  • "blocked" → quota failure;
     *  • anything else → keep waiting.
     */
    private suspend fun pollTaskOnce(taskId: String, replyId: String, userId: String): TaskPoll {
        // A failed request counts as Pending, so polling continues.
        val body = withContext(Dispatchers.IO) { Api.pollTask(taskId) }.getOrNull()
            ?: return TaskPoll.Pending

        // The receipt lands only on a row matching both the reply id and this task id.
        body.deliveryReceipt?.let { receipt ->
            messages.indexOfFirst { it.id == replyId && it.taskId == taskId }.takeIf { it >= 0 }?.let { idx ->
                messages[idx] = messages[idx].copy(deliveryReceipt = receipt)
            }
        }

        // A newer process revision already shown is kept.
        body.process?.let { process ->
            activeTurnReply?.takeIf { it.id == replyId }?.let { turn ->
                if ((turn.process?.revision ?: -1) <= process.revision) {
                    activeTurnReply = turn.copy(process = process)
                }
            }
            // This match is by id only, without the role check used elsewhere.
            messages.indexOfFirst { it.id == replyId }.takeIf { it >= 0 }?.let { idx ->
                val currentProcess = messages[idx].process
                if ((currentProcess?.revision ?: -1) <= process.revision) {
                    messages[idx] = messages[idx].copy(process = process)
                }
            }
        }

        // Tool steps are reconciled once the task has succeeded or failed.
        if (body.status == "succeeded" || body.status == "failed") {
            // This runs before the status branch, so failed tasks reconcile too.
            reconcileToolSteps(body.toolCalls)
        }

        when (body.status) {
            "failed", "canceled", "cancelled" -> {
                val content = body.content?.let(Api::stripStoppedSuffix)?.takeIf { it.isNotBlank() }
                // A cancellation or a stopped failure returns the landed content.
                val userStopped = body.status == "canceled" || body.status == "cancelled" || body.stopped
                // A plain failure drops any landed content.
                if (!userStopped) return TaskPoll.Failed("任务执行失败")
                return TaskPoll.Stopped(content)
            }
            "blocked" -> {
                // 只给通用提示。
                return TaskPoll.Failed("任务被拦下:当前额度已用尽")
            }
            "succeeded" -> Unit // fall through to landing below
            else -> return TaskPoll.Pending
        }

        // Prefer the content in the poll body; otherwise look it up in the
        // conversation's messages.
        val liveBody = body.content?.takeIf { it.isNotBlank() }
        // This is null when there is no active conversation or no matching message.
        val content = liveBody ?: withContext(Dispatchers.IO) { latestAssistantFromServer(taskId) }
        // With no content the reply text stays unchanged, but the poll still ends as Done.
        if (content != null) applyFinalText(replyId, content)
        body.usage?.let { usage ->
            patchTurn(userId, replyId) { it.copy(usage = usage) }
        }
        applyReplyOptions(replyId, body.replyOptions)
        applyCards(replyId, body.cards)
        return TaskPoll.Done
    }

    /** Content of the newest assistant message for [taskId] in the latest
     *  page of the active conversation, or null when missing or blank. */
    internal fun latestAssistantFromServer(taskId: String): String? {
        val conversationId = activeTurnConversation ?: return null
        // Only this page is searched, so a reply older than the latest 20 messages is not found.
        // The last matching item in the page wins.
        val latest = Api.messagesPage(conversationId, limit = 20)
            .items
            .lastOrNull { it.role == "assistant" && it.taskId == taskId }
            ?.content
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return latest
    }
}
