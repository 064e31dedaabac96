/*
 * Picks one of three fixed button texts from two state values, with an uploaded reference taking
 * priority over the kind.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the reference-audio upload button.
@Composable
internal fun RowScope.MusicScreenUploadLabel(
    reference: MutableState<String?>,
    kind: MutableState<String>,
) {
    val uploaded = reference.value != null
    // Only the exact kind "vocal" picks the vocal prompt; any other value, including empty, gets
    // the other one.
    val label = kind.value == "vocal"
    val text: String = if (uploaded) {
        "音频已上传 · 更换"
    } else {
        if (label) "上传干声歌唱音频" else "上传参考歌曲"
    }
    Text(text)
}
