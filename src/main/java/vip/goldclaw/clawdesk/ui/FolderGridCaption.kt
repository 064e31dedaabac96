/*
 * Draws a small caption above the folder grid items in the theme's onSurfaceVariant colour.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds one fixed caption string. invoke ignores its grid scope, so the text appears wherever the
 * grid places this item.
 */
internal class FolderGridCaption(private val caption: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Text(
            text = caption,
            modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
