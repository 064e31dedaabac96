/*
 * Postpone action in the Step call consent prompt: a tap hides the prompt without granting
 * consent.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ConsentDismissButton(
    stepSaving: MutableState<Boolean>,
    showStepConsent: MutableState<Boolean>,
) {
    // Disabled while a consent request is in flight, so the prompt can't be closed mid-request.
    val enabled = !stepSaving.value
    val onClick = remember { { showStepConsent.value = false } }
    TextButton(onClick = onClick, enabled = enabled) { Text("以后再说") }
}
