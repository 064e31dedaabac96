/*
 * Lists the actions offered after tapping the avatar: pick an image through the photo picker
 * launcher, or remove the avatar (locally and on the server). Both buttons first reset the shared avatarOptions flag so
 * the options close, then act. What happens to the picked image is decided by the launcher's
 * result callback, which this code does not handle.
 */
package vip.goldclaw.clawdesk.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import vip.goldclaw.clawdesk.AppStore

// 点击头像弹出的选项：从相册选择 / 移除（仅已设定头像时显示）。
@Composable
internal fun SettingsScreenAvatarOptions(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    store: AppStore,
    avatarOptions: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top) {
        // The click lambda is keyed on the launcher, so it is rebuilt whenever a new launcher is
        // passed in.
        TextButton(
            onClick = remember(launcher) {
                {
                    // Closing the options before launching means they are no longer shown when the
                    // picker returns.
                    avatarOptions.value = false
                    // ImageOnly limits the picker to images; the chosen Uri, or null on cancel,
                    // goes to the launcher's callback.
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("从相册选择") }
        // The remove option appears only while an avatar is set.
        if (store.userAvatar != null) {
            TextButton(
                onClick = remember(store) {
                    {
                        avatarOptions.value = false
                        store.setUserAvatar(null)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("移除头像") }
        }
    }
}
