/*
 * Receives an Android share intent, copies the shared content streams into private cache files and
 * exposes the result as Compose state for a share screen. receive starts a background copy. submit
 * uploads those copies and hands the message to AppStore. dismiss drops the share. The generation
 * counter ties each copy job to the receive call that started it, so a job outpaced by dismiss
 * cleans up after itself instead of publishing. The active flag admits one share at a time until
 * submit succeeds or dismiss runs.
 */
package vip.goldclaw.clawdesk.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Phase
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

class ShareInbox(application: Application) : AndroidViewModel(application) {
    /**
     * file is a cache copy under a random UUID name; name is the provider's display name cut to
     * 120 characters or a fallback; mime is whatever the resolver reports and may be null.
     */
    data class Attachment(val file: File, val name: String, val mime: String?)

    var active by mutableStateOf(false)
        private set
    var reading by mutableStateOf(false)
        private set
    var sending by mutableStateOf(false)
        private set
    var readFailed by mutableStateOf(false)
        private set
    var text by mutableStateOf("")
        private set
    var files by mutableStateOf<List<Attachment>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var note by mutableStateOf("")
    /**
     * Bumped by receive and dismiss; a copy job only publishes, flags a failure or clears reading
     * while its ticket still equals this value.
     */
    private var generation = 0L
    /**
     * Holds the most recent copy or send job, so dismiss cancels whichever one receive or submit
     * started last.
     */
    private var work: Job? = null

    fun receive(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return
        if (active) {
            error = "已有一份分享正在处理，请处理完成后重新分享"
            return
        }
        // The ticket is taken before the job launches, so any later dismiss makes this job stale.
        val ticket = ++generation
        active = true
        reading = true
        readFailed = false
        error = null
        note = ""
        val sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        val uris = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        work = viewModelScope.launch {
            val copied = mutableListOf<Attachment>()
            try {
                // Cap an unbounded EXTRA_TEXT / SEND_MULTIPLE batch before
                // touching the filesystem.
                if (sharedText.length > 50_000 || uris.size > 10)
                    throw IllegalArgumentException("分享内容过多，请减少后重试")
                withContext(Dispatchers.IO) {
                    val resolver = getApplication<Application>().contentResolver
                    val dir = File(getApplication<Application>().cacheDir, "share-inbox").apply { mkdirs() }
                    var total = 0L
                    // Duplicate URIs are copied once; total counts bytes across every file in this
                    // share.
                    for (uri in uris.distinct()) {
                        ensureActive()
                        if (uri.scheme != "content") throw IllegalArgumentException("请通过系统分享文件后重试")
                        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.take(120) else null }
                            ?: "分享文件"
                        val target = File(dir, UUID.randomUUID().toString())
                        val attachment = Attachment(target, name, resolver.getType(uri))
                        // Recorded before copying, so a partly written file is still deleted if
                        // the copy fails or is cancelled.
                        copied.add(attachment)
                        val stream = resolver.openInputStream(uri) ?: throw IllegalStateException("无法读取分享文件")
                        stream.use { input -> target.outputStream().use { output ->
                            val buf = ByteArray(64 * 1024); var fileBytes = 0L
                            while (true) {
                                ensureActive()
                                val n = input.read(buf); if (n < 0) break
                                fileBytes += n; total += n
                                // Three 12 MB files stay under the 20 MB per-file cap, but the
                                // running total passes 32 MB during the third; the job then throws
                                // and deletes all three copies.
                                if (fileBytes > 20L * 1024 * 1024 || total > 32L * 1024 * 1024)
                                    throw IllegalArgumentException("单文件限20MB，每次分享合计限32MB")
                                output.write(buf, 0, n)
                            }
                        } }
                    }
                }
                ensureActive()
                // A mismatch means dismiss or another receive ran during the copy, so the files
                // are discarded unseen.
                if (generation == ticket) {
                    text = sharedText; files = copied.toList()
                } else {
                    copied.forEach { it.file.delete() }
                }
            } catch (expected: CancellationException) {
                copied.forEach { it.file.delete() }
                // Rethrown so the coroutine still ends as cancelled after its files are removed.
                throw expected
            } catch (expected: Exception) {
                copied.forEach { it.file.delete() }
                if (generation == ticket) {
                    readFailed = true
                    // Only IllegalArgumentException messages (the size, count and scheme limits)
                    // reach the user; any other failure gets a generic message.
                    error = (expected as? IllegalArgumentException)?.message ?: "无法读取分享内容，请从原应用重新分享"
                }
            } finally { if (generation == ticket) reading = false }
        }
    }

    fun submit(store: AppStore) {
        // Sending is refused while a copy is running or has failed, while a send is in progress,
        // or when the store is streaming or not in Phase.App.
        if (reading || readFailed || sending || store.streaming || store.phase != Phase.App) return
        val message = ShareCompose.message(text, note, files.isNotEmpty()) ?: return
        // Snapshot of the login generation, checked after each suspension so a share never lands
        // in a session that changed mid-upload.
        val ticket = store.authGeneration
        val follow = Api.captureFollowupSession() ?: return
        sending = true
        error = null
        work = viewModelScope.launch {
            try {
                val attachments = withContext(Dispatchers.IO) {
                    // Each file is read whole into memory, up to 20 MB, and uploaded in list
                    // order.
                    files.map { Api.uploadFile(it.name, it.mime, it.file.readBytes(), follow) }
                }
                if (store.phase != Phase.App || store.authGeneration != ticket) throw IllegalStateException("请重新登录后分享")
                val conversation = withContext(Dispatchers.IO) { Api.resolveShareConversation(follow) }
                if (store.phase != Phase.App || store.authGeneration != ticket || store.streaming) throw IllegalStateException("请重新登录后分享")
                store.sendShared(conversation, message, attachments, ticket)
                // The share ends only after sendShared returns; note is left as typed and is
                // cleared by the next receive.
                files.forEach { it.file.delete() }; files = emptyList(); text = ""
                active = false
            } catch (expected: CancellationException) {
                throw expected
            } catch (expected: Exception) {
                // On failure files, text and active are kept so the user can retry.
                error = (expected as? ApiError)?.message ?: "交办失败，请重试"
            } finally { sending = false }
        }
    }

    fun dismiss() {
        // Ignored while sending, so cache files being uploaded are not deleted mid-read.
        if (sending) return
        generation++
        reading = false
        work?.cancel()
        files.forEach { it.file.delete() }
        files = emptyList(); text = ""; active = false; error = null
    }
}
