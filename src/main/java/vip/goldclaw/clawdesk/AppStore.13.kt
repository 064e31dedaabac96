package vip.goldclaw.clawdesk

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.cards.ActionCardCenter
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.task.TaskActivityService
import vip.goldclaw.clawdesk.voice.VoicePlayer

class AppStore : ViewModel() {
    companion object {
        /**
         * Indexed in step with CHAT_FONT_LABELS, so both must keep the same length and order.
         */
        val CHAT_FONT_SCALES = floatArrayOf(1.12f, 1.24f, 1.38f)
        val CHAT_FONT_LABELS = listOf("微小", "标准", "舒适")
    }

    private var activeTurnConversation: String? = null
    internal var activeTurnReply: ChatMsg? = null
    private var activeTurnUser: ChatMsg? = null
    private var followupAccountId: String? = null
    private var followupJournalBroken = false
    private val queuedSends = SnapshotStateList<QueuedSend>()
    private var followupPoll: kotlinx.coroutines.Job? = null
    internal val followupWatchedConversations = mutableSetOf<String>()
    private val followupCancellationIds = SnapshotStateList<String>()
    private val reveal = ReplyReveal()
    private var authGeneration = 0
    private var historyGeneration = 0

    fun logout() {
        // Captured before any local state is cleared, so runLogout still gets the session of the
        // account being signed out.
        val followupSession = Api.captureFollowupSession()
        val pendingRecording = LiveRecorder.abandonForLogout(background = true)
        VoicePlayer.stop()
        TaskActivityService.cancel()
        TaskActivityService.clearDone()
        MusicCompletionJob.cancel()
        MusicPlaybackService.stop()
        setAiConsentVersion(null)
        setConsentChecking(true); setConsentSubmitting(false); setConsentError(null); setConsentGrantError(null); setConsentNeedsUpdate(false)
        // Bumping the generation lets late results from the previous account be discarded.
        val generation = ++authGeneration
        followupAccountId = null
        followupWatchedConversations.clear()
        followupCancellationIds.clear()
        ActionCardCenter.reset(); LivePageCenter.reset(); resetQueueCards()
        followupJournalBroken = false
        activeTurnConversation = null; activeTurnUser = null; activeTurnReply = null; reveal.end()
        followupPoll?.cancel(); followupPoll = null; queuedSends.clear()
        // Bumping historyGeneration likewise makes in-flight history results from the old account
        // fail their generation check.
        historyGeneration++; setEarlierCursor(null)
        viewModelScope.launch {
            // Runs after the synchronous reset. The generation captured here lets runLogout tell
            // whether another sign-in or logout has happened since.
            runLogout(generation, pendingRecording, followupSession)
        }
    }

    data class WeChatBindingNotice(
        val boundAt: String,
        val noticeUntilMs: Long
    )

    /**
     * id defaults to a fresh random UUID per construction, but copy() keeps it, so edits to a
     * queued item stay the same item.
     */
    data class QueuedSend(
        val text: String,
        val files: List<Api.UploadedFile>,
        val conversationId: String?,
        val id: String = UUID.randomUUID().toString(),
        val afterTaskId: String? = null,
        val serverId: String? = null,
        val state: String = "draft",
        val taskId: String? = null,
        val process: Api.ProcessSnapshot? = null,
        val waitingTurnIdentity: String? = null,
        val supplementMode: String? = null,
        val supplementLabel: String? = null,
        val queueRank: Int? = null,
        val steerReturned: Boolean = false,
        val updatedAt: String? = null
    )

    /**
     * Result of one poll of a task; only Pending means polling continues.
     */
    private sealed interface TaskPoll {
        data object Pending : TaskPoll
        data class Stopped(val partial: String?) : TaskPoll
        data class Failed(val why: String) : TaskPoll
        data object Done : TaskPoll
    }
}
