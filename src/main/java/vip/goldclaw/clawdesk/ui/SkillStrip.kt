/*
 * Builds the rows and headings of the skills screen. `loadSkills` wraps the `Api.skills()` call in
 * a `Result`. `SkillStrip` draws one skill as a title, an optional description and a switch that
 * is locked while its toggle is pending. The header, empty-state and footer composables add fixed
 * captions. The headers take the palette as a parameter, while `SkillStrip` and `Footer` read
 * `Claw.colors` themselves.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.net.Api

// 技能屏的行与标题。

/** Reads both skill lists; any failure comes back as a failed Result. */
internal fun loadSkills(): Result<Api.Skills> = runCatching { Api.skills() }

/** 分类小标题的颜色。 */
internal fun ClawColors.subtextFor(): Color = ink2

/** 一条技能:名称 + 触发描述,右侧开关。常驻技能传 enabled = true 与空的 onToggle,开关常开、不可关。 */
@Composable
internal fun SkillStrip(
    title: String,
    description: String,
    enabled: Boolean,
    toggling: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // The palette is read once per composition and shared by both texts.
    val c = Claw.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // `weight(1f)` gives the text column all the width the switch leaves. Long titles and
        // descriptions then wrap instead of pushing the switch off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = c.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Medium)
            // An empty or whitespace-only description skips the second `Text`, so no blank
            // 3dp-spaced line appears under the title.
            if (description.isNotBlank()) Text(description, color = c.ink2, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // While a toggle is in flight the switch is locked.
        ClawSwitch(checked = enabled, onCheckedChange = onToggle, enabled = !toggling)
    }
}

/**
 * Heading placed above the optional-skill strips, drawn with the palette passed in.
 */
@Composable
internal fun OptionalSkillsHeader(colors: ClawColors) {
    Column(Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("可选技能", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("打开后管家才会用到,随时可以关。", color = colors.ink3, fontSize = 12.5.sp)
    }
}

/**
 * Only `skills.size` is used from the list, so five bundled skills render the title "常驻技能 · 5".
 */
@Composable
internal fun BundledSkillsHeader(colors: ClawColors, skills: List<Api.Skill>, optional: List<Api.OptionalSkill>) {
    // Without optional skills above, the header sits at the top and needs less space.
    Column(Modifier.padding(start = 4.dp, top = if (optional.isEmpty()) 16.dp else 24.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("常驻技能 · ${skills.size}", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("管家一直带着,聊天时按需自动使用。", color = colors.ink3, fontSize = 12.5.sp)
    }
}

/**
 * Placeholder shown in place of bundled strips when there are none, with extra vertical padding so
 * the section keeps some height.
 */
@Composable
internal fun EmptyBundledItem(colors: ClawColors) {
    Text("暂时没有常驻技能。", Modifier.padding(horizontal = 4.dp, vertical = 24.dp), color = colors.ink3, fontSize = 14.sp)
}

/**
 * Unlike the headers, this reads `Claw.colors` directly and takes no parameters.
 */
@Composable
internal fun Footer() {
    Text(
        "想让管家学会新本事,直接在聊天里说。",
        Modifier.padding(start = 4.dp, top = 18.dp, bottom = 30.dp),
        color = Claw.colors.ink3,
        fontSize = 12.5.sp,
    )
}
