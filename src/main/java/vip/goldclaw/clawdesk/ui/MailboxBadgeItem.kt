/*
 * Renders one badge row in a lazy list: the stored text, padded 6 dp vertically, at 13 sp, in
 * whatever color badgeColor() returns.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 徽标那行：小号字、徽标色。 */
internal class MailboxBadgeItem(
    private val text: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text,
            modifier = Modifier.padding(vertical = 6.dp),
            fontSize = 13.sp,
            color = badgeColor(),
        )
    }
}
