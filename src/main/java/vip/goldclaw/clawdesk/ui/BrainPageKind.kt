/*
 * Maps page-type strings to a display position, a Chinese label and a colour derived from an
 * accent colour. Any type outside the known ten still works. It sorts after all known types, keeps
 * its raw string as its label and gets a neutral grey.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.graphics.Color

// 页面类型的展示顺序、标签与配色。

object BrainPageKind {

    // 展示顺序（总览 → 真值 → 开放事项 → 来源摘要）
    val order: List<String> = listOf(
        "overview", "project", "person", "org", "topic", "event", "decision", "preference", "open_loops", "source"
    )

    private val labels: Map<String, String> = mapOf(
        "overview" to "总览",
        "project" to "项目",
        "person" to "人物",
        "org" to "机构",
        "topic" to "主题",
        "event" to "事件",
        "decision" to "决定",
        "preference" to "偏好",
        "open_loops" to "开放事项",
        "source" to "来源摘要",
    )

    // 已知类型返回其标签；未知类型原样返回。
    fun label(t: String): String = labels[t] ?: t

    /**
     * The index in order is the rank, so "overview" is 0 and "source" is 9. An unknown type gets
     * order.size, which is 10, so it always sorts last.
     */
    fun rank(t: String): Int = order.indexOf(t).let { if (it < 0) order.size else it }

    // 按深度值着色：正值朝白提亮，负值朝黑压暗，深色模式下取反并缩小幅度。
    // 开放事项、来源摘要用固定色，未知类型用中性灰。lift 把颜色朝白提亮一截。
    fun color(t: String, accent: Color, dark: Boolean, lift: Float = 0f): Color {
        // The base colour is computed with lift 0, then each channel is moved toward 1. For
        // example, lift 0.5 on a red channel of 0.4 gives 0.4 + 0.6 × 0.5 = 0.7. Alpha stays at
        // the Color default.
        if (lift > 0f) {
            val base = color(t, accent, dark, 0f)
            return Color(
                red = base.red + (1f - base.red) * lift,
                green = base.green + (1f - base.green) * lift,
                blue = base.blue + (1f - base.blue) * lift,
            )
        }
        if (t == "open_loops") {
            return if (dark) Color(0.58f, 0.64f, 0.72f) else Color(0.39f, 0.45f, 0.55f)
        }
        if (t == "source") {
            return if (dark) Color(0.36f, 0.41f, 0.49f) else Color(0.80f, 0.84f, 0.88f)
        }
        val depth = when (t) {
            "overview" -> -0.55f; "decision" -> -0.40f; "project" -> -0.28f; "org" -> -0.12f
            "person" -> 0.0f; "topic" -> 0.22f; "preference" -> 0.40f; "event" -> 0.56f
            else -> return Color(0.58f, 0.64f, 0.72f)
        }
        // Worked example in light mode: "overview" at depth −0.55 scales an accent channel of 0.6
        // to 0.6 × 0.45 = 0.27. In dark mode v becomes 0.4675, so the same channel lightens to 0.6
        // + 0.4 × 0.4675 ≈ 0.787.
        val v = if (dark) -depth * 0.85f else depth
        fun mix(c: Float) = (if (v >= 0) c + (1f - c) * v else c * (1f + v)).coerceIn(0f, 1f)
        return Color(mix(accent.red), mix(accent.green), mix(accent.blue))
    }
}
