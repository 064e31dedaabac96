/*
 * Binds a fixed offset to musicScreenLoad, so one page load can be stored and later invoked as a
 * suspend call.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class MusicPageLoad(
    private val offset: Int,
    private val devices: MutableState<List<JSONObject>>,
    private val tasks: MutableState<List<JSONObject>>,
    private val next: MutableState<Int?>,
) {
    suspend operator fun invoke() { musicScreenLoad(devices, tasks, next, offset) }
}
