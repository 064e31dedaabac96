/*
 * Maps each accent choice to a stored key, a label and a light and a dark color; every lookup
 * takes the dark flag, and of() turns a saved key back into an entry.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.graphics.Color

/** 主题强调色档位，跟随浅深两套取色。 */
enum class AccentOption(val key: String, private val light: Color, private val dark: Color) {
    Brand("brand", Color(0xFF4F46E5), Color(0xFF6E63FF)),
    Blue("blue", Color(0xFF007AFF), Color(0xFF348DFF)),
    Green("green", Color(0xFF349E5C), Color(0xFF45B46F)),
    Yellow("yellow", Color(0xFFEDAD1C), Color(0xFFFBC74C)),
    Pink("pink", Color(0xFFDE4D99), Color(0xFFEF6DB4)),
    Orange("orange", Color(0xFFE87321), Color(0xFFF38738)),
    Mono("mono", Color(0xFF0F0F0F), Color(0xFFFFFFFF));

    fun label(dark: Boolean): String = when (this) {
        Brand -> "默认"; Blue -> "蓝色"; Green -> "绿色"; Yellow -> "黄色"; Pink -> "粉色"; Orange -> "橙色"
        Mono -> if (dark) "白色" else "黑色"
    }

    /** 主强调色：light 用于浅色模式、dark 用于深色模式。 */
    fun color(dark: Boolean): Color = if (dark) this.dark else light

    /** 放在强调色之上的内容色。 */
    fun onColor(dark: Boolean): Color = when (this) {
        Yellow -> Color.Black
        // Mono content inverts: black on the white dark accent, white on the black light one.
        Mono -> if (dark) Color.Black else Color.White
        else -> Color.White
    }

    companion object {
        /**
         * Unknown keys fall back to Brand.
         */
        fun of(key: String): AccentOption = entries.firstOrNull { it.key == key } ?: Brand
    }
}
