/*
 * Shows an error text as a lazy-list item; tapping it sets the shared error state to null. The
 * class itself is the item's composable content and ignores the LazyItemScope it gets.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 错误提示，点一下即清除。 */
internal class BrainErrorItem(
    private val text: String,
    private val errorState: MutableState<String?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope) {
        // Arguments are positional: text, modifier, badgeColor() as color, then a 12.5 sp font
        // size. remember keeps one click lambda across recompositions.
        Text(
            text,
            Modifier
                .padding(bottom = 8.dp)
                .clickable(onClick = remember { { errorState.value = null } }),
            badgeColor(),
            12.5.sp,
        )
    }
}
