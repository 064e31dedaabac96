/*
 * Renders the full-screen delete-account page inside an animated visibility scope; the shared
 * showDeleteAccount flag is the only way out, and the back gesture, header arrow and screen
 * completion all set it to false.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import vip.goldclaw.clawdesk.AppStore

class AiConsentDeleteContent(private val showDeleteAccount: MutableState<Boolean>,
    private val store: AppStore) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        BackHandler { showDeleteAccount.value = false }
        // Background comes before safeDrawingPadding, so the fill reaches under system bars while
        // content stays inset.
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
            SecondaryPageHeader(onBack = { showDeleteAccount.value = false }, title = "注销账号")
            DeleteAccountScreen(store, onDone = { showDeleteAccount.value = false })
        }
    }
}
