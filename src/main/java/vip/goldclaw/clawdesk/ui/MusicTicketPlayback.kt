/*
 * Fetches a playback ticket off the main thread, joins its path to the stored base URL and starts
 * the playback service, reporting failures through the shared error state.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api

// Requests a playback ticket for the task and hands the stream to the playback service.
internal suspend fun playMusicTicket(
    context: Context,
    id: String,
    task: MutableState<JSONObject?>,
    error: MutableState<String?>
) {
    try {
        val ticket = withContext(Dispatchers.IO) { Api.musicPlaybackTicket(id) }
        // Trailing slashes are trimmed so a base of "h/" and a path of "/s" join as "h/s", not
        // "h//s".
        val url = Prefs.baseUrl.trimEnd('/') + ticket.path
        // The fallback title applies only when no task is loaded; a loaded task without "title" or
        // "lyrics" makes getString throw, which lands in the catch below.
        MusicPlaybackService.play(
            context,
            url,
            task.value?.getString("title") ?: "AI 音乐",
            ticket.ownerToken,
            ticket.generation,
            id,
            task.value?.getString("lyrics").orEmpty()
        )
    } catch (e: Exception) {
        // A null message sets the error state to null.
        error.value = e.message
    }
}
