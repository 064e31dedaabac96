/*
 * Renders a settings row tinted with the theme's primary color. A tap only sets the shared
 * showStepConsent flag to true, and the owner of that state handles whatever follows.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 设置主页「开启 Step 实时通话」主色文字行 —— onClick 置 showStepConsent=true。
 *   StepCallRow(showStepConsent)() 调。
 */
class StepCallRow(
    private val showStepConsent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(Icons.Outlined.Call, "开启 Step 实时通话",
            tint = MaterialTheme.colorScheme.primary) { showStepConsent.value = true }
    }
}
