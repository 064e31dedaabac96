/*
 * One Compose state flag for whether the input area has focus, written by setInputFocused.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.mutableStateOf

/** 输入区是否占着焦点：实时页面据此暂停自己的视口接管。 */
object LivePageFocusEvent {
    private val focused = mutableStateOf(false)

    val inputFocused: Boolean get() = focused.value

    fun setInputFocused(value: Boolean) {
        focused.value = value
    }
}
