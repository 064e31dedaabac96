package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

/**
 * Colors, inline-code size and link handler used when rendering inline markdown.
 */
class InlineTheme(
    val link: Color,
    val codeBg: Color,
    /** Inline-code text size. */
    val codeSize: TextUnit,
    val onLink: (String) -> Unit,
)
