package vip.goldclaw.clawdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.voice.ReplyVoice
import vip.goldclaw.clawdesk.voice.ReplyVoiceCache
import vip.goldclaw.clawdesk.voice.VoiceNote
import vip.goldclaw.clawdesk.voice.VoicePlayer

// This file shows one part of the AppStore view model: how chat messages and the
// conversation list are updated in place, how the agent name and counters are
// exposed as state, and how replies are read aloud and their voice notes attached.
// Members used here that are declared in other parts:
//   val agentName: String
//   val conversationId: String?
//   val streaming: Boolean
//   fun startFollowupPolling()
//   fun replyPlainText(m: ChatMsg): String
//   val voiceReplyEnabled: Boolean
//   fun applyIdentity(id: Api.Identity)
//   fun refreshConversations()
class AppStore : ViewModel() {
    /** Chat messages, updated in place by index. */
    val messages = mutableStateListOf<ChatMsg>()

    /** The current turn's user message and reply. */
    private var activeTurnUser: ChatMsg? = null
    internal var activeTurnReply: ChatMsg? = null
    internal fun patchTurn(userId: String, replyId: String, change: (ChatMsg) -> ChatMsg) {
        // The held turn copies and the list entries are separate values, so each is patched on its
        // own, and only when its id matches.
        activeTurnUser?.takeIf { it.id == userId }?.let { activeTurnUser = change(it) }
        activeTurnReply?.takeIf { it.id == replyId }?.let { activeTurnReply = change(it) }
        // If both ids are the same, change runs twice on that list entry.
        listOf(userId, replyId).forEach { cid ->
            val i = messages.indexOfFirst { it.id == cid }
            // Ids no longer in the list are skipped, so a removed message is never re-added.
            if (i >= 0) messages[i] = change(messages[i])
        }
    }

    /** Whether the list follows the newest message. */
    var followBottom by mutableStateOf(true)

    val conversations = mutableStateListOf<Api.Conversation>()
    private var authGeneration = 0

    fun setConversationPinned(id: String, pinned: Boolean) {
        // The list is copied before the local edit, so the save receives the state from before it.
        val previous = conversations.toList()
        // An unknown id changes nothing locally, but the save is still launched.
        conversations.indexOfFirst { it.id == id }
            .takeIf { it >= 0 }
            ?.let { conversations[it] = conversations[it].copy(pinned = pinned) }
        viewModelScope.launch { savePinned(id, pinned, previous) }
    }

    fun removeConversation(id: String, status: String) {
        // The list is not changed here; any removal comes from saveRemoval.
        viewModelScope.launch { saveRemoval(id, status) }
    }

    fun renameConversation(id: String, title: String) {
        val next = title.trim()
        // Blank titles are ignored, and the title is stored trimmed, so "  Notes " becomes
        // "Notes".
        if (next.isEmpty()) return
        val previous = conversations.toList()
        conversations.indexOfFirst { it.id == id }
            .takeIf { it >= 0 }
            ?.let { conversations[it] = conversations[it].copy(title = next) }
        viewModelScope.launch { saveRename(id, next, previous) }
    }

    /** Whether the agent has its own name; outputsTitle then reads "<name>产物" for names of
     *  up to 3 chars, and a plain "产物" otherwise. */
    var agentNamed by mutableStateOf(false)
        private set
    internal fun applyAutoTitle(id: String, title: String, titleAtTurnStart: String) {
        val index = conversations.indexOfFirst { it.id == id }
        // An unknown conversation reloads the list instead of being patched.
        if (index < 0) return refreshConversations()
        // A title changed since the turn started, such as a user rename, is kept.
        if (conversations[index].title != titleAtTurnStart) return
        conversations[index] = conversations[index].copy(title = title)
    }

    val outputsTitle: String
        get() = if (agentNamed && agentName.length <= 3) "${agentName}产物" else "产物"
    /** The brain's page count; null = not fetched yet. */
    var brainPageCount by mutableStateOf<Int?>(null)
        internal set
    /** Active reminder count; null = not fetched yet. */
    var activeReminderCount by mutableStateOf<Int?>(null)
        internal set
    /** Whether the files count has been fetched. */
    var filesCounted by mutableStateOf(false)
        internal set
    val currentConversation: Api.Conversation?
        get() = conversations.firstOrNull { it.id == conversationId }
    /** The open conversation's title, else the start of the first user message, else 新对话. */
    val currentThreadTitle: String
        get() = currentConversation?.title?.takeIf { it.isNotEmpty() && it != "未命名会话" }
            ?: messages.firstOrNull { it.role == "user" && it.text.isNotEmpty() }?.text?.take(18)
            ?: "新对话"
    /** This thread as plain text: one "speaker:" paragraph per non-empty message. */
    val transcriptText: String
        get() = messages.filter { it.text.isNotEmpty() }
            .joinToString("\n\n") { (if (it.role == "user") "我:" else "$agentName:") + it.text }
    fun refreshIdentity() {
        if (!Api.isLoggedIn()) return
        viewModelScope.launch {
            // A failed fetch leaves the identity unchanged.
            withContext(Dispatchers.IO) { fetchIdentity() }.getOrNull()?.let { applyIdentity(it) }
        }
    }
    fun refreshDrawerCounts() {
        if (!Api.isLoggedIn()) return
        val now = System.currentTimeMillis()
        // Calls at 0s and 20s load once. drawerCountsAt starts at 0, so the first call always
        // passes.
        if (now - drawerCountsAt < 30_000) return
        // The time is stamped before loading, so a failed load also waits 30 seconds.
        drawerCountsAt = now
        // The generation is read now, so the load sees the value from when it was requested.
        val generation = authGeneration
        viewModelScope.launch { loadDrawerCounts(generation) }
    }

    internal var drawerCountsAt = 0L

    /** Starts polling for this conversation's followups. */
    private fun sendNextQueued() = startFollowupPolling()

    // ── 回复朗读 ──
    /** Reads a finished assistant reply aloud when voice replies are on and no call,
     *  capture or dictation is using the audio. */
    private fun speakReplyIfEnabled(replyId: String) {
        if (!voiceReplyEnabled) return
        if (messages.none { it.id == replyId && it.role == "assistant" }) return
        // When the audio is busy, the reply is simply not read.
        if (!VoicePlayer.callOpen && !MusicPlaybackService.captureActive && !VoicePlayer.dictating) speakMessage(replyId)
    }

    fun speakMessage(id: String) {
        val msg = messages.firstOrNull { it.id == id && it.role == "assistant" } ?: return
        val text = replyPlainText(msg).takeIf { it.isNotBlank() } ?: return
        // A reply that is still streaming is not read, since its text can still change.
        if (msg.streaming) return
        // Tapping a reply that is already being spoken or played stops it instead.
        if (VoicePlayer.streamingKey == id || VoicePlayer.playingOwner == id) return VoicePlayer.stop()
        val key = ReplyVoice.cacheKey(text)
        // Voices made for other text, or whose files are gone, are dropped first.
        if (msg.allVoices.isNotEmpty()) {
            if (msg.voiceKey != key) clearVoices(id)
            else if (msg.allVoices.any { !File(it.path).exists() }) clearVoices(id)
        }
        // The message is re-read because clearVoices may have replaced the entry.
        val current = messages.firstOrNull { it.id == id } ?: return
        val notes = current.allVoices.takeIf { it.isNotEmpty() } ?: ReplyVoiceCache.notes(key)?.also { attachVoices(id, it, key) }.orEmpty()
        // If there are no notes, played is false. The callback drops the cached entry and the
        // message's voices.
        val played = notes.isNotEmpty() && VoicePlayer.play(notes.first(), notes.drop(1), id) { ReplyVoiceCache.invalidate(key); clearVoices(id) }
        if (played) return
        // Nothing playable: synthesize the reply now.
        val conversation = conversationId
        VoicePlayer.speak(text, id) { nextDock, lines, line ->
            // Attach the parts only while the same conversation is open and the message's text is unchanged.
            val target = messages.indexOfFirst { it.id == nextDock }
            if (lines.isNotEmpty() && conversationId == conversation && target >= 0 && messages[target].text == msg.text) attachVoices(nextDock, lines, line)
        }
    }

    private fun attachVoices(id: String, voices: List<VoiceNote>, key: String) {
        val index = messages.indexOfFirst { it.id == id }
        // The first note goes to voice and the rest to allVoices. An empty list is ignored.
        if (index >= 0 && voices.isNotEmpty()) messages[index] = messages[index].copy(voice = voices.first(), allVoices = voices.drop(1), voiceKey = key)
    }
    /** Drops this message's voices, stopping playback if they are playing. */
    private fun clearVoices(id: String) {
        val index = messages.indexOfFirst { it.id == id }
        if (index < 0) return
        if (VoicePlayer.playingOwner == id) VoicePlayer.stop()
        messages[index] = messages[index].copy(voice = null, allVoices = emptyList(), voiceKey = null)
    }
}
