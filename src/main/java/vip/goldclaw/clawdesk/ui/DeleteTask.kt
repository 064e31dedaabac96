/*
 * Deletes a music task on the server, then stops playback, removes that task's cached mp3 and
 * reloads the screen's lists.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import java.io.File

private suspend fun deleteTask(
    context: Context,
    task: JSONObject,
    deleting: MutableState<JSONObject?>,
    devices: MutableState<List<JSONObject>>,
    tasks: MutableState<List<JSONObject>>,
    next: MutableState<Int?>
) {
    // The server call runs first, so if it throws, playback, the cached file and the deleting
    // marker all stay as they were.
    withContext(Dispatchers.IO) { deleteTaskRequest(task) }
    MusicPlaybackService.stop()
    File(context.cacheDir, "downloads/music-${task.getString("id")}.mp3").delete()
    deleting.value = null
    musicScreenLoad(devices, tasks, next)
}
