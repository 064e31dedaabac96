/*
 * Shows a modal dialog for shared content, reading all of its state from a ShareInbox and the
 * AppStore, and showing nothing unless the inbox is active. It previews the shared text, lists
 * attached files and edits a note that is written back into the inbox. The confirm button hands
 * everything to inbox.submit(store), and cancel or outside dismissal calls inbox.dismiss().
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.share.ShareInbox

@Composable
fun ShareInboxDialog(
    inbox: ShareInbox,
    store: AppStore,
) {
    // Returning early leaves no dialog composed, and a later change to active brings it back on
    // recomposition.
    if (!inbox.active) return

    ClawAlertDialog(
        onDismissRequest = { inbox.dismiss() },
        title = { Text("交给${store.agentName}") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("内容和回复会保存在“分享记录”中")

                // One spinner covers both the reading and the sending phase.
                if (inbox.reading || inbox.sending) {
                    ClawSpinner(modifier = Modifier.size(24.dp))
                }

                if (inbox.text.isNotBlank()) {
                    // Only the first 1500 characters are previewed, so a 4000-character share
                    // shows 1500 here while the inbox keeps the full text.
                    Text(inbox.text.take(1500))
                }

                inbox.files.forEach { file ->
                    Text("📎 ${file.name}")
                }

                ClawTextField(
                    value = inbox.note,
                    onValueChange = { inbox.note = it },
                    placeholder = { Text("补充说明或问题…") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !inbox.sending,
                )

                // Confirm is disabled in this same case. It also needs reading done, no read
                // failure, no send underway, and a non-blank text, note or at least one file.
                if (store.streaming) {
                    Text("当前对话结束后即可交办")
                }

                inbox.error?.let { error ->
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { inbox.submit(store) },
                enabled = !inbox.reading &&
                    !inbox.readFailed &&
                    !inbox.sending &&
                    !store.streaming &&
                    (inbox.text.isNotBlank() || inbox.files.isNotEmpty() || inbox.note.isNotBlank()),
            ) {
                // While sending, this label changes and the cancel button below is disabled.
                Text(if (inbox.sending) "正在交办…" else "交办")
            }
        },
        dismissButton = {
            TextButton(
                onClick = { inbox.dismiss() },
                enabled = !inbox.sending,
            ) { Text("取消") }
        },
    )
}
