/*
 * Draws one item of a segmented settings card. The item at index i of n gets side padding, a shape
 * from cardShape and the surfaceVariant fill, so that consecutive items read as one card.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class SettingsSectionItem(
    private val n: Int,
) {
    @Composable
    operator fun invoke(i: Int, content: @Composable () -> Unit) {
        // Clip comes before background so that the fill follows the rounded corners.
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(cardShape(i, n))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Item 0 gets no divider; from index 1 on, a hairline divider inset 16dp sits
            // above each item.
            if (i > 0) {
                HorizontalDivider(
                    Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
            content()
        }
    }
}

/** 分段卡片中第 [i] 项（共 [n] 项）的外形：首项圆上角，末项圆下角，单项四角全圆。 */
private fun cardShape(i: Int, n: Int): RoundedCornerShape {
    val top = if (i == 0) 12.dp else 0.dp
    // With n = 3, index 1 matches neither test and stays square-cornered; an i outside 0 until n
    // also stays square.
    val bottom = if (i == n - 1) 12.dp else 0.dp
    return RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom)
}
