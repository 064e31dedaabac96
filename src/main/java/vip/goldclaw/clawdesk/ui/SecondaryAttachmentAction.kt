/*
 * Mirrors the primary wrapper: a callable object capturing index, name, scope, context and action,
 * whose invoke passes them to openAttachment through runSecondaryAttachmentAction, wrapping
 * function in a lambda and routing failure text into state as String?.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.cards.PendingAction

class SecondaryAttachmentAction(private val index: Int,
    private val name: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val action: PendingAction,
    private val function: (Any?) -> Any?,
    private val state: MutableState<*>) : () -> Any? {
    /**
     * Returns whatever openAttachment returns, typed as Any?.
     */
    override fun invoke(): Any? = runSecondaryAttachmentAction(index, name, scope, context, action, function, state)
}

/** Opens attachment [index] of [action] in the preview; a failure text goes into [state]. */
@Suppress("UNCHECKED_CAST")
internal fun runSecondaryAttachmentAction(
    index: Int,
    name: String,
    scope: CoroutineScope,
    context: Context,
    action: PendingAction,
    function: (Any?) -> Any?,
    state: MutableState<*>,
): Any? = openAttachment(scope, context, action, { function(it) }, index, name) { (state as MutableState<String?>).value = it }
