/*
 * Runs the consent call on the IO dispatcher and applies its outcome: success stores the returned
 * flag, closes the prompt and sets a success hint; failure keeps the prompt open with a retry
 * hint.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun consentRequest(
    stepConsentRequired: MutableState<Boolean>,
    showStepConsent: MutableState<Boolean>,
    hint: MutableState<String>,
    stepSaving: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { consentRequestResult() }
    result.onSuccess {
        stepConsentRequired.value = it.stepConsentRequired
        showStepConsent.value = false
        hint.value = "已开启 Step 实时通话"
    }
    if (result.isFailure) {
        hint.value = "暂时无法开启，请重试"
    }
    // Cleared in both outcomes, which re-enables the submit and dismiss buttons.
    stepSaving.value = false
}
