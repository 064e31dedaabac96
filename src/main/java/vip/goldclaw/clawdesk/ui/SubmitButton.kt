/*
 * Accept action of the Step call consent prompt: a tap marks the request as saving and launches
 * consentRequest, which clears that flag when it ends.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SubmitButton(
    scope: CoroutineScope,
    stepSaving: MutableState<Boolean>,
    stepConsentRequired: MutableState<Boolean>,
    showStepConsent: MutableState<Boolean>,
    hint: MutableState<String>,
) {
    val enabled = !stepSaving.value
    val onClick = remember(scope) {
        {
            // Set before launching, so the label switches to its in-progress text and both prompt
            // buttons disable on the next recomposition.
            stepSaving.value = true
            scope.launch { consentRequest(stepConsentRequired, showStepConsent, hint, stepSaving) }
            Unit
        }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled,
        content = { SubmitLabel(stepSaving) },
    )
}
