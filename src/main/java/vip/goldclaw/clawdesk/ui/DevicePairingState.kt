/*
 * Shared pairing overlay state; changing open or title triggers Compose recomposition.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 设备配对弹层的全局状态：是否打开、关闭回调与标题。
 */
internal object DevicePairingState {
    var open by mutableStateOf(false)
    /**
     * Plain field, so assigning it triggers no recomposition.
     */
    var close: (() -> Unit)? = null
    var title by mutableStateOf("添加设备")
}
