/*
 * A click callback that writes its fixed text into the shared editing state each time it is
 * invoked.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState

/** 把 [text] 设为正在编辑的条目。 */
internal class SetEditingAction(
    private val text: String,
    private val editingState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editingState.value = text
    }
}
