/*
 * Draws one row of a string list: a dot, then the string, plus a small grey suffix when that exact
 * string is in the corrected set. Tapping the row writes the string into the editing state, which
 * hands it to whoever observes that state.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.BrainItemContent(i: Int, items: List<String>, editing: MutableState<String?>, c: ClawColors, corrected: MutableState<Set<String>>) {
    val s = items[i]
    // The click lambda is remembered per string, so it is rebuilt only when the row's text
    // changes, not on every recomposition.
    val onClick = remember(s) { { editing.value = s } }
    Row(
        Modifier.fillMaxWidth().pressable(pressedScale = 0.98f, onClick = onClick).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("·", color = c.ink3, fontSize = 16.sp)
        val annotated = buildAnnotatedString {
            append(s)
            // Membership is an exact string match, so duplicate strings in the list all show the
            // suffix together.
            if (s in corrected.value) withStyle(SpanStyle(color = c.ink3, fontSize = 11.sp)) { append("  · 今晚生效") }
        }
        // Weight 1f gives the text all width left after the dot, so long strings wrap beside it.
        Text(annotated, Modifier.weight(1f), color = c.ink, fontSize = 16.sp, lineHeight = 23.sp)
    }
}
