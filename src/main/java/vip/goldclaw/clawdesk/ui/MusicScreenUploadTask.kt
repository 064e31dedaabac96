/*
 * Submits a music task from the screen's form state as a suspend action. It marks the screen busy
 * and accepts the consent on the server if it isn't yet accepted. It then posts the task, rotates
 * the request key, starts the completion job and reloads devices and tasks. Network calls run on
 * the IO dispatcher, while state writes happen in the caller's context.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.net.Api

internal class MusicScreenUploadTask(
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val consent: MutableState<JSONObject?>,
    private val title: MutableState<String>,
    private val kind: MutableState<String>,
    private val caption: MutableState<String>,
    private val lyrics: MutableState<String>,
    private val reference: MutableState<String?>,
    private val parent: MutableState<String?>,
    private val requestKey: MutableState<String>,
    private val devices: MutableState<List<JSONObject>>,
    private val tasks: MutableState<List<JSONObject>>,
    private val next: MutableState<Int?>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Cleared in finally, so busy resets even when a request throws; the exception still
        // reaches the caller.
        busy.value = true
        try {
            // The consent has to be accepted before a task can be submitted.
            if (consent.value?.optBoolean("accepted") != true) {
                val updated = withContext(Dispatchers.IO) {
                    Api.request(
                        "POST",
                        "/api/music/consent",
                        JSONObject().put("version", consent.value?.getString("version")),
                        20L
                    )
                }
                // The server's reply replaces the local consent, so later submissions skip this
                // call once it reports accepted.
                consent.value = updated
            }
            // A blank title gets a default name, and instrumental tasks send null lyrics, which
            // org.json leaves out of the body.
            withContext(Dispatchers.IO) {
                Api.request(
                    "POST",
                    "/api/music/tasks",
                    JSONObject().put(
                        "title",
                        title.value.ifBlank { "我的音乐" }
                    ).put("kind", kind.value)
                        .put("caption", caption.value)
                        .put(
                            "lyrics",
                            if (kind.value == "instrumental") null else lyrics.value
                        )
                        .put("reference_file_id", reference.value)
                        .put("parent_id", parent.value)
                        .put("request_key", requestKey.value),
                    20L
                )
            }
            // A fresh key for the next submission.
            requestKey.value = UUID.randomUUID().toString()
            // The key is rotated only after the post returns, so a failed submission that is
            // retried reuses the same key.
            MusicCompletionJob.Companion.start(context)
            // Reloading after the post lets the new task show up in the list.
            musicScreenLoad(devices, tasks, next)
        } finally {
            busy.value = false
        }
    }

}
