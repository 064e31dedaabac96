package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.graphics.Color

/**
 * 多主体配色轮,按 [index] 取色。
 * index ≤0 取 fallback;其余按 index 轮换取 [colors]。
 */
object LiveSpeakerPalette {
    val colors: List<Color> = listOf(
        Color(0xFF0385C7), // 蓝
        Color(0xFFEB590D), // 橙
        Color(0xFF0D9487), // 青
        Color(0xFFDB2678), // 粉
        Color(0xFF66A30D), // 绿
        Color(0xFFBF26D4), // 紫
    )

    /** topic gutter 配色(轮换)。 */
    val topics: List<Color> = listOf(
        Color(0xFFDB2678), // 粉
        Color(0xFF219954), // 绿
        Color(0xFF9E6633), // 棕
        Color(0xFF2673D9), // 蓝
        Color(0xFF0D949E), // 青
        Color(0xFF8C59CC), // 紫
    )

    /**
     * Index 1 takes colors[0] and index 7 wraps back to colors[0]; a zero or negative index
     * returns fallback, so the modulo never goes negative.
     */
    fun color(index: Int, fallback: Color): Color =
        if (index <= 0) fallback else colors[(index - 1) % colors.size]
}
