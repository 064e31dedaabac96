package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.cards.PendingAction

/**
 * Holds its arguments so the handler is a plain () -> Any? object; invoke passes them unchanged to
 * runPrimaryAttachmentAction.
 */
class PrimaryAttachmentAction(private val index: Int,
    private val name: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val action: PendingAction,
    private val function: (Any?) -> Any?,
    private val state: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? = runPrimaryAttachmentAction(index, name, scope, context, action, function, state)
}
