/*
 * Captures eight values and, when invoked, forwards them unchanged to musicScreenLambda, turning
 * that call into a no-argument callback.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MusicScreenSyntheticLambda0(
    private val accepted: Boolean,
    private val busy: Boolean,
    private val context: Context,
    private val kind: String,
    private val title: String,
    private val consent: JSONObject,
    private val scope: CoroutineScope,
    private val state: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // The order must match musicScreenLambda's parameters, since two pairs share types and a
        // swap would still compile.
        musicScreenLambda(accepted, busy, context, kind, title, consent, scope, state)
    }

}
