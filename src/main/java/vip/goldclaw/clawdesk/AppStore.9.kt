package vip.goldclaw.clawdesk

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.task.TaskActivityService
import vip.goldclaw.clawdesk.ui.LiveToolMark
import vip.goldclaw.clawdesk.voice.SoundFX

class AppStore : ViewModel() {
  val messages: SnapshotStateList<ChatMsg> = mutableStateListOf()
  // Background coroutines capture this before awaiting network work and must check it before
  // mutating UI state to prevent cross-account contamination.
  var authGeneration = 0
    private set

  companion object

  private var activeTurnUser: ChatMsg? = null
  internal var activeTurnReply: ChatMsg? = null
  private var activeDraftIdentity: String? = null
  private var activeTurnIdentity: String? = null
  // the conversation that owns the in-flight turn's message pair, kept separate from `conversationId`
  private var activeTurnConversation: String? = null
  private var draftIdentity: String? = null
  // server-side task id of the turn that is currently streaming
  internal var currentTaskId: String? = null

  private val toolSteps = mutableStateListOf<ToolStep>()
  // live command/tool trace for the current reply
  private val liveToolMarks = mutableStateListOf<LiveToolMark>()
  private val reveal: ReplyReveal
  private val pending = mutableStateListOf<PendingAttachment>()
  val queuedSends = mutableStateListOf<QueuedSend>()
  private val pendingFollowupStates: List<String>
  internal val followupWatchedConversations: MutableSet<String> = mutableSetOf()

  fun send(text: String, sharedFiles: List<Api.UploadedFile>? = null, queued: QueuedSend? = null, fromVoice: Boolean = false): Boolean {
    // no sends into a conversation whose unsent content is still being restored
    if (queuedSends.any { it.state == "restore_composer" && FollowupSafety.sameRecoveryConversation(it.conversationId, conversationId) }) {
      loadError = "正在恢复未发送的内容，请稍候"; return false
    }
    val sourceText = queued?.text ?: text
    val raw = sourceText.trim()
    val hasNewMessage = queued == null && sharedFiles == null
    // voice sends still go through while an upload is in progress
    if (hasNewMessage && !fromVoice && uploading) return false
    // Queued files win over shared files. Composer attachments count only once their upload has
    // produced a file id.
    val files = queued?.files ?: sharedFiles ?: pending.mapNotNull { a -> a.fileId?.let { Api.UploadedFile(it, a.name, null) } }
    if (raw.isEmpty() && files.isEmpty()) return false
    if (hasNewMessage) SoundFX.send()
    // A new turn starts only when nothing is streaming and no saved follow-up is still pending.
    // Otherwise the message is queued behind that work so the server sees sends in order.
    val freezeRoute = !streaming && queuedSends.none { pendingFollowupStates.contains(it.state) }
    if (freezeRoute) {
      // The route is captured once here. The stream and any follow-ups below reuse it, even if the
      // session changes mid-turn.
      val lockedRoute = Api.captureFollowupSession()
      if (lockedRoute == null) { loadError = "登录状态已失效，请重新登录后发送"; return false }
      val sendFileIds = files.map { it.id }
      val sendFileNames = files.map { it.name }
      // Attachments leave the composer only after the route check passes, so a failed login check
      // keeps them.
      if (hasNewMessage) takeReadyAttachments()

      // a brand-new turn: take the user back to the chat view
      if (queued == null && route != Route.Chat) {
        route = Route.Chat; settingsPage = null; brainPage = null; openFolder(null)
      }
      val generation = authGeneration
      // the conversation this turn was started against; null means the welcome ("new chat") screen
      val startedFromConversation = conversationId
      val startedFromDraftIdentity = draftIdentity
      val turnIdentity = UUID.randomUUID().toString()
      activeDraftIdentity = startedFromDraftIdentity
      activeTurnIdentity = turnIdentity

      val userMsg = ChatMsg("user", raw, attachments = sendFileIds.mapIndexed { i, fid ->
        MsgAttachment(sendFileNames[i], fid, null, MsgAttachment.isImage(sendFileNames[i], null))
      })
      val reply = ChatMsg("assistant", "", live = true)

      activeTurnConversation = startedFromConversation
      activeTurnUser = userMsg; activeTurnReply = reply
      messages.add(userMsg); messages.add(reply); followBottom = true; streaming = true; lastTurnDone = false
      turnStartedAt = System.currentTimeMillis(); toolHint = null; toolSteps.clear(); liveToolMarks.clear(); clearThinking()
      reveal.start(reply.id)
      val activityToken = TaskActivityService.begin(
        agentName, if (raw.isEmpty()) sendFileNames.firstOrNull().orEmpty() else raw, startedFromConversation
      )
      viewModelScope.launch {
        var turnTaskId: String? = null
        var activityFinished = false
        fun finishActivity() { activityFinished = true; TaskActivityService.finish(activityToken) }
        var liveConversationId: String? = null

        try {
          try {
            // The account may have changed while this coroutine waited to start. Repeated after
            // resolving the conversation because that call awaits I/O.
            if (authGeneration != generation) throw IllegalStateException("登录账号已变更")
            val placeholder = ConversationTitle.placeholder(raw.ifBlank { sendFileNames.firstOrNull().orEmpty() })
            val cid = startedFromConversation
              ?: withContext(Dispatchers.IO) { resolveConversationId(placeholder, lockedRoute) }
            liveConversationId = cid
            if (authGeneration != generation) throw IllegalStateException("登录账号已变更")
            activeTurnConversation = cid
            // Switch the visible conversation only if the user is still on the same new-chat
            // draft. Otherwise a finished first turn would pull them away from a chat they opened
            // meanwhile.
            if (startedFromConversation == null && conversationId == null && draftIdentity == startedFromDraftIdentity) {
              setConversation(cid)
            }
            val streamTitle = conversations.firstOrNull { it.id == cid }?.title ?: placeholder
            TaskActivityService.attachConversation(activityToken, cid)
            withContext(Dispatchers.IO) {
              streamTurn(cid, raw, sendFileIds, lockedRoute, { turnTaskId = it }, activityToken, this@AppStore, generation, userMsg, reply, turnIdentity, streamTitle)
            }
            if (authGeneration != generation) return@launch
            finishStreaming(null, reply.id)
            turnTaskId?.let { taskId ->
              viewModelScope.launch { sendQueuedFollowup(this@AppStore, generation, cid, taskId, lockedRoute, reply) }
            }
            lastTurnDone = true; finishActivity(); speakReplyIfEnabled(reply.id)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            if (authGeneration != generation) return@launch
            val taskId = turnTaskId
            val liveConv = liveConversationId
            // The server may or may not have saved this message. Keep it as a recoverable
            // follow-up and drop the optimistic pair, but only from the list if that conversation
            // is on screen.
            if (e is ApiError && FollowupSafety.saveResultUnknown(e.code, taskId)) {
              val target = liveConv ?: startedFromConversation
              preserveUnknownFollowup(target, e.draftId, raw, files)
              finishStreaming(null, reply.id)
              if (conversationId == target) messages.removeAll { it.id == userMsg.id || it.id == reply.id }
              return@launch
            }
            if (e is ApiError && FollowupSafety.savedOnServer(e.code, taskId)) {
              val target = liveConv ?: startedFromConversation
              if (target != null) followupWatchedConversations.add(target)
              loadError = "当前消息未发送，已保存在原会话，可取回编辑或撤回。"
              startFollowupPolling()
              finishStreaming(null, reply.id)
              if (conversationId == target) messages.removeAll { it.id == userMsg.id || it.id == reply.id }
              return@launch
            }
            if (e is ApiError && FollowupSafety.restoreRejectedInput(e.code, taskId)) {
              val target = liveConv ?: startedFromConversation
              preserveRejectedComposer(target, raw, files)
              finishStreaming(null, reply.id)
              if (conversationId == target) messages.removeAll { it.id == userMsg.id || it.id == reply.id }
              return@launch
            }
            // A transport drop with a known task id is not a confirmed failure: keep following
            // the server task until its terminal state is known.
            if (taskId != null && e !is ApiError) {
              TaskActivityService.note("连接断了一下,还在后台继续做…", activityToken)
            }
            // A stop keeps the partial text. An API error or a missing task id is final. Only a
            // dropped connection with a known task id is recovered by polling.
            val poll: TaskPoll = when {
              e is ApiError && e.code == "TASK_STOPPED" -> TaskPoll.Stopped(e.partial)
              e is ApiError || taskId == null -> TaskPoll.Failed((e as? ApiError)?.message ?: e.message ?: "网络出错了")
              else -> recoverTurn(taskId, reply.id, userMsg.id, generation)
            }
            if (authGeneration != generation) return@launch
            if (poll is TaskPoll.Stopped) {
              finishStopped(reply.id, poll.partial)
              // A stopped turn is not counted as done.
              lastTurnDone = false
            } else {
              val why = (poll as? TaskPoll.Failed)?.why
              finishStreaming(why, reply.id)
              lastTurnDone = why == null
              finishActivity()
              if (why == null) speakReplyIfEnabled(reply.id)
            }
          }
        } finally {
          // Skipped after an account switch so the old turn cannot touch the new account's queue.
          // The activity is still closed below.
          if (authGeneration == generation) {
            // follow-ups waiting on this turn now wait on its server task, or are held
            for (i in 0 until queuedSends.size) {
              val item = queuedSends[i]
              if (item.waitingTurnIdentity == turnIdentity && item.afterTaskId == null) {
                val taskId = turnTaskId
                val itemConversation = item.conversationId ?: liveConversationId
                queuedSends[i] = if (taskId != null && itemConversation != null) {
                  item.copy(conversationId = itemConversation, afterTaskId = taskId, waitingTurnIdentity = null)
                } else {
                  item.copy(state = "held", waitingTurnIdentity = null)
                }
              }
            }
            // A newer turn may already own these fields. Only the turn that set them clears them.
            if (activeTurnIdentity == turnIdentity) {
              activeTurnIdentity = null; activeDraftIdentity = null
              activeTurnConversation = null; activeTurnUser = null; activeTurnReply = null
            }
            persistFollowups()
          }
          if (!activityFinished) TaskActivityService.cancelTurn(activityToken)
        }
        // reflect the new server-side last message in the list preview
        refreshConversations()
        sendNextQueued()
      }
      return true
    }
    // another turn or follow-up is still in flight: queue this message behind it
    if (queued != null) {
      // Put back at the front so it keeps its place ahead of messages queued after it.
      queuedSends.add(0, queued)
      return true
    }
    // From the new-chat screen there is no conversation to attach a follow-up to, unless it
    // belongs to the draft whose turn is streaming.
    if (conversationId == null && (!streaming || draftIdentity != activeDraftIdentity)) {
      loadError = "当前任务还在处理，请先选择已有会话再发送补充，或稍后新建会话"
    } else {
      // Chain onto the current task, or onto the last pending follow-up when idle. With no task id
      // yet, the turn identity is recorded and resolved when that turn ends.
      val afterTaskId = if (!streaming) {
        queuedSends.lastOrNull { pendingFollowupStates.contains(it.state) }?.let { it.taskId ?: it.afterTaskId }
      } else {
        currentTaskId
      }
      val item = QueuedSend(
        raw, files, conversationId,
        afterTaskId = afterTaskId,
        waitingTurnIdentity = if (afterTaskId == null) activeTurnIdentity else null
      )
      queuedSends.add(item)
      // If saving fails, the item is removed again and the composer keeps its attachments.
      if (persistFollowups()) {
        if (hasNewMessage) takeReadyAttachments()
        startFollowupPolling()
        return true
      }
      queuedSends.remove(item)
      loadError = "补充消息暂未保存，请保留内容并重试"
    }
    return false
  }

}
