/*
 * Shows an app-update dialog whose content is driven by the state of an AppUpdater: checking,
 * downloading, ready, installing, release and message decide the buttons, title and body. The
 * buttons call back into the updater to check, download, install or dismiss. When the updater sets
 * awaitingPermission, an effect opens the system screen for allowing installs from this app. It
 * reports back through permissionReturned, or through permissionLaunchFailed if the launch throws.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import vip.goldclaw.clawdesk.update.AppUpdater

@Composable
fun AppUpdateDialog(updater: AppUpdater, show: Boolean) {
  val context = LocalContext.current
  // The result code is ignored, so permissionReturned runs whenever the settings screen returns,
  // whatever the user chose.
  val permissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      updater.permissionReturned(context)
    }
  // Opens the system screen for allowing installs from this app when the updater asks for it.
  LaunchedEffect(updater.awaitingPermission) {
    if (updater.awaitingPermission) {
      try {
        permissionLauncher.launch(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
          ),
        )
      } catch (_: Exception) {
        updater.permissionLaunchFailed()
      }
    }
  }
  // The launcher and effect come before this return so they are composed even while the dialog is
  // hidden.
  if (!updater.canPresent(show)) return

  val release = updater.release
  ClawAlertDialog(
    onDismissRequest = { updater.dismiss() },
    confirmButton = {
      if (!updater.checking && !updater.downloading) {
        // The confirm action is chosen in order: install once ready, download when a release is
        // known, otherwise check again.
        TextButton(
          enabled = !updater.installing,
          onClick = {
            if (updater.ready) updater.install(context)
            else if (release != null) updater.download() else updater.check()
          },
        ) {
          Text(
            when {
              updater.installing -> "正在准备…"
              updater.ready -> "安装新版"
              release != null -> "下载更新"
              else -> "重新检查"
            },
          )
        }
      }
    },
    dismissButton = {
      TextButton(enabled = !updater.installing, onClick = { updater.dismiss() }) {
        Text(if (updater.downloading) "取消下载" else "稍后")
      }
    },
    title = { Text(if (release != null) "发现新版本 ${release.versionName}" else "检查更新") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("当前版本 1.0.13")
        when {
          updater.checking -> {
            ClawSpinner(modifier = Modifier.size(24.dp))
            Text("正在检查新版本…")
          }
          updater.downloading -> {
            // progress is a percentage, so 45 becomes 0.45 for the indicator.
            LinearProgressIndicator(progress = { updater.progress / 100f }, modifier = Modifier.fillMaxWidth())
            Text("正在下载并校验 ${updater.progress}%")
          }
          // Bytes are divided twice by 1024 and shown with one decimal, so 15728640 bytes reads as
          // 15.0 MB.
          release != null && !updater.ready ->
            Text("安装包约 ${String.format("%.1f", release.sizeBytes / 1024.0 / 1024.0)} MB。下载完成后由系统确认安装，保留原有登录和设置。")
        }
        // The message is shown beneath whichever state body applies.
        updater.message?.let { Text(it) }
      }
    },
  )
}
