package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

// State readers and writers of the music screen, the device and task loading routine,
// a wrapper that runs an action and records its error, and a helper that starts a new version.
// Setters used here and declared with the rest of the screen:
//   private fun musicScreenLambda2(state: MutableState<List<JSONObject>>, list: List<JSONObject>)
//   private fun musicScreenLambda5(state: MutableState<List<JSONObject>>, list: List<JSONObject>)
//   private fun musicScreenLambda20(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda23(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda26(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda29(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda32(state: MutableState<String?>, s: String?)
//   fun musicScreenLambda35(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda38(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda47(state: MutableState<String?>, s: String?)
//   private fun musicScreenLambda50(state: MutableState<Int?>, value: Int?)
private fun musicScreenLambda1(state: MutableState<List<JSONObject>>) = state.value
fun musicScreenLambda4(state: MutableState<List<JSONObject>>) = state.value
fun musicScreenLambda10(state: MutableState<String?>) = state.value
private fun musicScreenLambda7(state: MutableState<JSONObject?>) = state.value
fun musicScreenLambda13(state: MutableState<JSONObject?>) = state.value
private fun musicScreenLambda16(state: MutableState<Boolean>) = state.value
private fun musicScreenLambda17(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun musicScreenLambda19(state: MutableState<String?>) = state.value
fun musicScreenLambda22(state: MutableState<String?>) = state.value
fun musicScreenLambda25(state: MutableState<String?>) = state.value
private fun musicScreenLambda28(state: MutableState<String?>) = state.value
fun musicScreenLambda31(state: MutableState<String?>) = state.value
fun musicScreenLambda34(state: MutableState<String?>) = state.value
fun musicScreenLambda37(state: MutableState<String?>) = state.value
fun musicScreenLambda40(state: MutableState<String?>) = state.value
fun musicScreenLambda43(state: MutableState<Boolean>) = state.value
fun musicScreenLambda44(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun musicScreenLambda46(state: MutableState<String?>) = state.value
private fun musicScreenLambda49(state: MutableState<Int?>) = state.value
private fun musicScreenLambda52(state: MutableState<JSONObject?>) = state.value
fun musicScreenLambda55(state: MutableState<Boolean>) = state.value
fun musicScreenLambda56(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Loads the devices, then one page of tasks; a reload from offset 0 fetches at least as many tasks as are shown (30..300).
private suspend fun musicScreenLoad(devices: MutableState<List<JSONObject>>, tasks: MutableState<List<JSONObject>>, nextOffset: MutableState<Int?>, offset: Int = 0) {
    // Devices are fetched first. If this request or the "devices" lookup throws, tasks are not
    // requested and both lists keep their old values.
    val d = withContext(Dispatchers.IO) { Api.request("GET", "/api/music/devices", timeoutSec = 20L).getJSONArray("devices") }
    musicScreenLambda5(devices, (0 until d.length()).map { d.getJSONObject(it) })
    // Reloading from offset 0 refetches as many tasks as are shown, clamped to 30..300, so the
    // list keeps its length: 12 shown loads 30, 120 loads 120, 500 loads 300. Later pages always
    // ask for 30.
    val loadCount = if (offset == 0) Math.max(30, Math.min(300, musicScreenLambda1(tasks).size)) else 30
    val r = withContext(Dispatchers.IO) { Api.request("GET", "/api/music/tasks?offset=$offset&limit=$loadCount", timeoutSec = 20L) }
    val page = r.getJSONArray("tasks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    // Offset 0 replaces the list. Any other offset appends the page to the tasks already held.
    musicScreenLambda2(tasks, if (offset == 0) page else musicScreenLambda1(tasks) + page)
    // A null next_offset means there are no further pages.
    musicScreenLambda50(nextOffset, if (r.isNull("next_offset")) null else r.getInt("next_offset"))
}

private fun musicScreenAction(scope: CoroutineScope, error: MutableState<String?>, block: suspend () -> Unit) {
    // The error is cleared only after the block finishes without throwing. Any exception stores
    // its message, which may be null.
    scope.launch { try { block(); musicScreenLambda47(error, null) } catch (e: Exception) { musicScreenLambda47(error, e.message) } }
}

/**
 * Writes s through musicScreenLambda29, with the arguments in the opposite order.
 */
private fun musicScreenLambda68(s: String, state: MutableState<String?>) {
    musicScreenLambda29(state, s)
}

private fun musicScreenStartNewVersion(
    title: String, source: String, v: JSONObject,
    editTitle: MutableState<String?>, editSource: MutableState<String?>, editCaption: MutableState<String?>,
    editLyrics: MutableState<String?>, editKind: MutableState<String?>, editUpload: MutableState<String?>
) { musicScreenLambda38(editTitle, title); musicScreenLambda20(editSource, source); musicScreenLambda23(editCaption, v.getString("caption"))
    // getString throws if "caption", "lyrics" or "kind" is missing. Setters that already ran keep
    // their new values. The upload field is always reset to null.
    musicScreenLambda26(editLyrics, v.getString("lyrics")); musicScreenLambda32(editKind, v.getString("kind")); musicScreenLambda35(editUpload, null) }
