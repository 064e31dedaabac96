/*
 * Requests the notification permission once, on Android 13 and later, when streaming first begins,
 * and reports a grant to the task activity service. The asked flag is stored before the dialog
 * opens, so a denial is never asked again.
 */
package vip.goldclaw.clawdesk.task

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import vip.goldclaw.clawdesk.Prefs

@Composable
fun TaskNotificationPermissionEffect(streaming: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) TaskActivityService.onNotificationPermissionGranted()
    }
    // Reruns whenever streaming changes; only a true value with the flag still unset does
    // anything.
    LaunchedEffect(streaming) {
        if (streaming && !Prefs.taskNotifyAsked) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Already granted: the flag is still set, so no dialog ever follows.
                Prefs.taskNotifyAsked = true
            } else {
                Prefs.taskNotifyAsked = true
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
