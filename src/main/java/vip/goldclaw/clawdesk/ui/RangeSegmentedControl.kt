package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

/**
 * In-card range picker (今天 / 7 天 / 30 天), bound to [rangeState].
 */
internal class RangeSegmentedControl(
    private val rangeState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // rangeState holds the keys today, 7d or 30d, never the labels. The remembered lambda
        // keeps one onSelect instance across recompositions.
        ClawSegmented(
            options = listOf("today" to "今天", "7d" to "7 天", "30d" to "30 天"),
            selected = rangeState.value,
            onSelect = remember { { key: String -> rangeState.value = key } },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}
