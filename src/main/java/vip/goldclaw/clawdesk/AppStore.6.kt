package vip.goldclaw.clawdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.ui.FileFolder
import vip.goldclaw.clawdesk.voice.VoicePlayer

class AppStore : ViewModel() {
    private var authGeneration = 0
    internal val followupQueues = mutableStateMapOf<String, Api.FollowupQueue>()
    private lateinit var reveal: ReplyReveal

    var voiceReplyEnabled by mutableStateOf(false)
        private set

    var preview by mutableStateOf<PreviewFile?>(null)

    val outputs = mutableStateListOf<Api.RemoteFile>()
    val inboundFiles = mutableStateListOf<Api.RemoteFile>()
    var filesLoading by mutableStateOf(false)
        private set
    var filesFolder by mutableStateOf<FileFolder?>(null)
        private set
    var filesError by mutableStateOf<String?>(null)
    var filesSelecting by mutableStateOf(false)
        private set
    var filesSelected by mutableStateOf<Set<String>>(emptySet())
        internal set
    val pending = mutableStateListOf<PendingAttachment>()
    var uploadError by mutableStateOf<String?>(null)

    var brainPage by mutableStateOf<Api.BrainPage?>(null)
    var brainEnabled by mutableStateOf(false)
        internal set
    var filesDeleteProgress by mutableStateOf<Pair<Int, Int>?>(null)
        internal set
    var filesDeleting by mutableStateOf<Set<String>>(emptySet())
        internal set

    internal suspend fun syncAvatar() {
        val homeAtStart = authGeneration
        // Capture the session first so every write below can prove it still
        // belongs to the server it was fetched from.
        val capture = Api.captureFollowupSession()
        if (capture == null) return
        val outcome = withContext(Dispatchers.IO) { fetchAvatar(capture) }
        if (outcome == null) return
        // Both the sign-in generation and the session must still match after the fetch, or the
        // result belongs to an account that is no longer shown.
        if (homeAtStart != authGeneration || !Api.isSessionCurrent(capture)) return
        when (outcome) {
            is Api.AvatarFetch.Found -> {
                val bitmap = withContext(Dispatchers.IO) { decodeAvatar(outcome) }
                if (bitmap == null) return
                // Checked again below because decoding and saving suspend, and the session can
                // change meanwhile.
                val saved = withContext(Dispatchers.IO) { saveAvatar(capture, outcome) }
                if (!saved) return
                if (homeAtStart == authGeneration && Api.isSessionCurrent(capture)) setUserAvatar(bitmap.asImageBitmap())
            }
            Api.AvatarFetch.Absent -> {
                val saved = withContext(Dispatchers.IO) { clearSavedAvatar(capture) }
                if (!saved) return
                if (homeAtStart == authGeneration && Api.isSessionCurrent(capture)) setUserAvatar(null as ImageBitmap?)
            }
            Api.AvatarFetch.Unchanged -> {
                // Nothing new on the server: fall back to the saved file if nothing is shown yet.
                if (getUserAvatar() == null && Api.isSessionCurrent(capture))
                    setUserAvatar(loadAvatarFile())
            }
        }
    }

    suspend fun revokeAiConsent() {
        // If the remote call throws, the local consent state below stays as it was.
        withContext(Dispatchers.IO) { revokeAiConsentRemote() }
        setAiConsentVersion(null)
        setConsentGrantError(null)
    }

    fun toggleVoiceReply() {
        voiceReplyEnabled = !voiceReplyEnabled
        Prefs.setVoiceReplyEnabled(voiceReplyEnabled)
        if (!voiceReplyEnabled) VoicePlayer.stop()
    }

    fun setSelecting(on: Boolean) {
        filesSelecting = on
        if (!on) filesSelected = emptySet()
    }

    fun openFolder(folder: FileFolder?) {
        filesFolder = folder
        setSelecting(false)
    }

    fun toggleSelect(id: String) {
        filesSelected =
            if (id in filesSelected) filesSelected - id else filesSelected + id
    }

    fun selectAll(ids: Collection<String>, on: Boolean) {
        filesSelected = if (on) ids.toSet() else emptySet()
    }

    val uploading: Boolean get() = pending.any { it.uploading }

    fun refreshFiles(area: String) {
        viewModelScope.launch {
            filesLoading = true
            val result = withContext(Dispatchers.IO) { refreshFilesList(area) }
            filesLoading = false
            // Any area other than "outbound" lands in the inbound list.
            val target = if (area == "outbound") outputs else inboundFiles
            // The list is replaced only after the fetch returns, so the old entries stay visible
            // while loading.
            target.clear()
            target.addAll(result)
        }
    }

    fun deleteFiles(area: String, files: List<Api.RemoteFile>) {
        // Progress is set only for batches of two or more, so this guard blocks new deletes just
        // while a multi-file batch runs.
        if (filesDeleteProgress != null) return
        // Files already being deleted are skipped.
        val batch = files.filter { it.id !in filesDeleting }
        if (batch.isEmpty()) return
        val target = if (area == "outbound") outputs else inboundFiles
        val total = batch.size
        filesError = null
        // Deleting 3 files starts progress at 0 to 3; a single file shows no progress.
        filesDeleteProgress = if (total > 1) 0 to total else null
        filesDeleting = filesDeleting + batch.map { it.id }
        // Passed along so the remote delete can tell whether the user signed out meanwhile.
        val gen = authGeneration
        viewModelScope.launch {
            deleteFilesRemote(batch, gen, target, total, area)
        }
    }

    /**
     * Attaches a file. @return false when there is no room for another
     * attachment or no session.
     */
    fun attach(name: String, mime: String, prepare: suspend () -> PreparedAttachment?): Boolean {
        // Room is checked before the placeholder is added, so pending never grows past the limit.
        if (AttachmentRules.room(pending) <= 0) return false
        val session = Api.captureFollowupSession() ?: return false
        val gen = authGeneration
        val item = PendingAttachment(name = name, mime = mime)
        // Added before preparing so the attachment shows at once.
        pending.add(item)
        viewModelScope.launch {
            val attachment = withContext(Dispatchers.IO) { prepare() }
            if (gen != authGeneration || !Api.isSessionCurrent(session)) return@launch
            if (attachment == null) {
                // A failed prepare drops the placeholder without setting an upload error.
                pending.removeAll { it.localId == item.localId }
                return@launch
            }
            val uploaded = withContext(Dispatchers.IO) {
                // An upload exception becomes a failure result, handled below by removing the item
                // and reporting the error.
                runCatching { Api.uploadAttachment(session, attachment) }
            }
            if (gen != authGeneration || !Api.isSessionCurrent(session)) return@launch
            uploaded.onSuccess { file ->
                updateAttachment(item.localId) { it.copy(fileId = file.id) }
            }.onFailure { error ->
                pending.removeAll { it.localId == item.localId }
                uploadError = Api.describeUploadFailure(error)
            }
        }
        return true
    }

    internal fun updateAttachment(localId: String, change: (PendingAttachment) -> PendingAttachment) {
        val index = pending.indexOfFirst { it.localId == localId }
        // A negative index means the item was removed meanwhile, and the change is dropped.
        if (index >= 0) pending[index] = change(pending[index])
    }

    fun removeAttachment(localId: String) {
        pending.removeAll { it.localId == localId }
        uploadError = null
    }

    private fun takeReadyAttachments(): List<Api.UploadedFile> {
        val ready = pending.filter { it.fileId != null }
        // Taking ready files also clears any stale upload error.
        pending.removeAll { it.fileId != null }
        uploadError = null
        // The filter above guarantees fileId is set.
        return ready.map { Api.UploadedFile(it.fileId!!, it.name, null) }
    }

    internal fun setConversation(id: String?) {
        // Opening a conversation from none does not count as leaving it.
        val leaving = getConversationId() != null && getConversationId() != id
        if (leaving) VoicePlayer.stop()
        // A reply still being revealed belongs to the conversation being left.
        if (leaving) reveal.snap()
        // Reopening the same conversation keeps the queue edit in progress.
        if (getConversationId() != id) {
            // Queue editing state is reset for the newly opened conversation.
            val snapshot = id?.let { followupQueues[it] }
            // With no stored queue, the card mode is chosen from a null version.
            setQueueCardMode(QueueCards.cardMode(snapshot?.version))
            setQueueEditingKey(null)
            setQueueEditText("")
            setQueueEditBase(null)
            setQueueNotice(null)
        }
        setConversationId(id)
        Prefs.setLastConversationId(id)
    }
}
