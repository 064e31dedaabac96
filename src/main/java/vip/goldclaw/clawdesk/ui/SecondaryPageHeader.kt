/*
 * Draws a 48dp top bar as a Box with two layers: a back control pinned to the start and a title
 * centered on the full width. Because the title is centered in the Box rather than in the leftover
 * space, its position does not depend on the back text's length. The title area shows custom
 * content if given, otherwise the title string.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 二级页顶栏：左侧「‹ 返回」，中间标题（文字或自定义内容）。 */
@Composable
fun SecondaryPageHeader(
    onBack: () -> Unit,
    title: String? = null,
    backText: String = "返回",
    content: (@Composable () -> Unit)? = null,
) {
    Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp)) {
        // Clip comes before clickable so the ripple stays inside the rounded shape, and padding
        // after clickable enlarges the tap area; the Box's 8dp padding supplies the start inset.
        Row(
            Modifier
                .align(Alignment.CenterStart)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onBack)
                .padding(end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, and the back text beside it carries the label.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(backText, color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
        }
        Box(Modifier.align(Alignment.Center)) {
            // Both the plain title and any custom content inherit this ink, 17sp, semibold style
            // as their default.
            ProvideTextStyle(TextStyle(color = Claw.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)) {
                // Content takes precedence over title, and with neither the center stays empty.
                if (content != null) content() else if (title != null) Text(title)
            }
        }
    }
}
