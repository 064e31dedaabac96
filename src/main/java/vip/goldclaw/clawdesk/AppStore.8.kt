package vip.goldclaw.clawdesk

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.ui.LiveToolMark
import vip.goldclaw.clawdesk.voice.SoundFX
import vip.goldclaw.clawdesk.voice.VoicePlayer

class AppStore : ViewModel() {

    // 账号/历史代次：异步结果回来时据此判断是否已过期
    private var authGeneration = 0
    private var historyGeneration = 0

    val messages = mutableStateListOf<ChatMsg>()
    private val conversations = mutableStateListOf<Api.Conversation>()
    // 本地新会话的客户端标识
    private var draftIdentity = ""

    // 仍在等待提交的补充语状态
    private val pendingFollowupStates = listOf<String?>(
        null, "pending", "submitting", "blocked_reply_provenance",
    )

    private val toolSteps = mutableStateListOf<ToolStep>()
    private val liveToolMarks = mutableStateListOf<LiveToolMark>()

    // 为最近 12 条缺少过程或投递回执的助手消息补拉任务过程
    private fun restoreProcessHistory(convId: String?) {
        // Captured now so restoreProcesses receives the account generation current at request
        // time.
        val generation = authGeneration
        val targets = messages
            .filter {
                it.role == "assistant" && it.taskId != null &&
                    (it.process == null || it.deliveryReceipt == null)
            }
            .takeLast(12)
            .map { it.id to it.taskId!! }
        viewModelScope.launch {
            restoreProcesses(targets, generation, convId)
        }
    }

    fun loadEarlierMessages() {
        val id = conversationId ?: return
        val cursor = earlierCursor ?: return
        if (loadingEarlier || streaming) return
        val generation = historyGeneration
        loadingEarlier = true
        viewModelScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { Api.messages(id, cursor) }
                // 会话、游标或代次已变，或正在生成：丢弃这一页
                if (conversationId != id || earlierCursor != cursor ||
                    historyGeneration != generation || streaming
                ) return@launch
                // Messages whose serverId is already shown are filtered out, so an overlapping
                // page never duplicates entries.
                val known = messages.mapNotNull { it.serverId }.toSet()
                messages.addAll(0, historyMessages(page.items.filter { it.id !in known }))
                earlierCursor = page.nextCursor
            } catch (e: Exception) {
                // An error from a page of an abandoned conversation or an old generation is not
                // shown.
                if (conversationId == id && historyGeneration == generation) {
                    loadError = (e as? ApiError)?.message ?: "更早消息加载失败，请重试"
                }
            } finally {
                // Only the load that still owns the current generation clears the flag;
                // newConversation has already reset it, and a newer load may be holding it.
                if (historyGeneration == generation) loadingEarlier = false
            }
        }
    }

    fun openConversationAsync(id: String) {
        viewModelScope.launch { openConversation(id) }
    }

    fun openFromNotification(id: String) {
        route = Route.Chat
        settingsPage = null
        if (conversationId != id) {
            openConversationAsync(id)
        }
    }

    fun refreshAfterCall(serverConversationId: String? = null) {
        viewModelScope.launch {
            refreshConversations(serverConversationId)
        }
    }

    fun newConversation() {
        VoicePlayer.stop()
        // Bumping the generation makes any in-flight history or earlier-page load drop its result
        // when it returns.
        historyGeneration++
        loadingHistory = false
        loadingEarlier = false
        earlierCursor = null
        setConversation(null)
        draftIdentity = UUID.randomUUID().toString()
        messages.clear()
        followBottom = true
        lastTurnDone = false
        toolHint = null
        toolSteps.clear()
        liveToolMarks.clear()
        clearThinking()
    }

    val visibleReplyOptions: List<String>
        get() = ReplyOptions.visible(
            messages,
            streaming || recovering || stopping,
            visibleQueuedSends.any {
                it.state in pendingFollowupStates || it.state == "restore_composer"
            },
            conversations.firstOrNull { it.id == conversationId }?.sourceType,
        )

    fun sendReplyOption(text: String): Boolean {
        val option = text.trim()
        if (option.isEmpty() || option !in visibleReplyOptions) return false
        // Reply options belong to the last message, and only when it is from the assistant.
        val index = messages.lastIndex
            .takeIf { it >= 0 && messages[it].role == "assistant" } ?: return false
        val msg = messages[index]
        // 发送前先收起选项；发送失败且该消息仍在末尾时再放回
        messages[index] = msg.copy(replyOptions = emptyList())
        val sent = send(option, emptyList())
        if (!sent) {
            // Looked up by id again because send may have changed the list; the options come back
            // only if this message is still last.
            val restoreIndex = messages.indexOfFirst { it.id == msg.id }
            if (restoreIndex >= 0 && restoreIndex == messages.lastIndex) {
                messages[restoreIndex] = messages[restoreIndex].copy(replyOptions = msg.replyOptions)
            }
            return sent
        }
        SoundFX.send()
        return sent
    }

    suspend fun sendShared(
        id: String,
        text: String,
        files: List<Api.UploadedFile>,
        accountGeneration: Int,
    ) {
        check(!streaming && authGeneration == accountGeneration)
        openConversation(id)
        // openConversation suspends, so the conversation, streaming state and account are checked
        // again before sending.
        check(conversationId == id && !streaming && authGeneration == accountGeneration) {
            "无法打开分享记录，请重试"
        }
        route = Route.Chat
        check(send(text, files)) { "分享任务未保存，请重试" }
    }

}
