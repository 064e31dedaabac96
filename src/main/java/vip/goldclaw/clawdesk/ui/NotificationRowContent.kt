/*
 * Settings row that shows the notification state held by the caller and, on click, either requests
 * the notification permission or opens the system notification settings.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Notification row: asks for the runtime permission when notifications are off on Android 13+,
 * otherwise opens the system notification settings.
 */
@Composable
internal fun NotificationRowContent(
    context: Context,
    notifyPermission: ManagedActivityResultLauncher<String, Boolean>,
    notifyOn: MutableState<Boolean?>,
) {
    // A null state shows an empty value.
    val value = when (notifyOn.value) {
        true -> "已开启"
        false -> "已关闭"
        null -> ""
    }
    SettingsRow(icon = Icons.Outlined.Notifications, title = "通知", value = value, showArrow = true) {
        // The permission is requested only when the state is false, the device runs API 33 or
        // newer and the permission is not granted; a false state on API 32 opens settings instead.
        if (notifyOn.value != false || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            openNotificationSettings(context)
        } else {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
