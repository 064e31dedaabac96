/*
 * Shows a task's lyrics in bodyMedium text; getString throws JSONException when the task has no
 * lyrics key.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class MusicLyricsText(private val task: JSONObject) {
    @Composable
    fun Content() {
        val t = task
        Text(
            t.getString("lyrics"),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
