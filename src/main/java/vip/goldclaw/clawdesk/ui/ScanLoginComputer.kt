/*
 * Lets this phone approve a login on another computer by scanning that computer's QR code. A tap
 * launches the scanner, and the scanned text is parsed into an id/code pair. The pair is posted to
 * the scan endpoint off the main thread, and on success it is stored in pending along with the
 * returned device name, which opens a confirm dialog. Confirming posts the pair to the confirm
 * endpoint, while declining posts a cancel whose failures are ignored. Compose state links the
 * steps: pending drives the confirm dialog, confirming locks it during the request, and message
 * drives a separate result dialog.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * "Scan to sign in on a computer": scans the desktop's login QR code, registers it with
 * `/api/auth/qr/scan`, asks the user to confirm, then confirms it with `/api/auth/qr/confirm`.
 *
 * Without [content], a full-width text button starts the scan. With [content], the caller renders
 * its own trigger and calls the onClick it is given.
 */
@Composable
fun ScanLoginComputerEntry(
    modifier: Modifier = Modifier,
    content: (@Composable (onClick: () -> Unit) -> Unit)? = null,
) {
    // Tied to this composable, so running scan, confirm or cancel requests are cancelled if it
    // leaves composition.
    val scope = rememberCoroutineScope()
    /** id+code decoded from a QR, awaiting the user's confirm. Doubles as "the dialog is open". */
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Filled from the scan response before pending is set, then reused in the confirm title and
    // the success message.
    var device by remember { mutableStateOf("") }
    // True only while the confirm request runs; it disables both buttons and outside dismissal, so
    // pending cannot be cleared mid-request.
    var confirming by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<Pair<String, String>?>(null) } // title to body

    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        // Null means the text is not a login code; otherwise first is the id and second the code
        // sent to every endpoint.
        val code = QrLoginCode.parse(contents)
        if (code == null) {
            message = "不是登录二维码" to "这不是钳多多的登录二维码。请在电脑上打开钳多多 → 登录页 →「扫码登录」,再扫那里的二维码。"
            return@rememberLauncherForActivityResult
        }
        // Register the scan with the server and fetch the name of the waiting computer.
        scope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    Api.request(
                        "POST", "/api/auth/qr/scan",
                        JSONObject().put("id", code.first).put("code", code.second),
                        timeoutSeconds = 15,
                    )
                }
                // optString yields "" for a missing key, so both a missing and a blank name fall
                // back to the generic label.
                device = body.optString("device_name").ifBlank { "一台电脑" }
                // Set last, so the dialog opens with the device name already in place; if the
                // request throws, pending stays null and no confirm dialog appears.
                pending = code
            } catch (e: Exception) {
                // Only an ApiError's message reaches the user; any other exception, or an ApiError
                // with a null message, shows the generic network text.
                message = "没能登录电脑" to (((e as? ApiError)?.message) ?: "网络出错了，请重试")
            }
        }
    }

    fun scan() {
        launcher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("对准电脑屏幕上的钳多多登录二维码")
                .setBeepEnabled(false)
                .setBarcodeImageEnabled(false)
                .setOrientationLocked(false),
        )
    }

    // Both branches get the same scan function, and modifier is applied only to the default
    // button.
    if (content != null) content(::scan)
    else TextButton(onClick = ::scan, modifier = modifier.fillMaxWidth(), content = { Text("扫码登录电脑") })

    pending?.let { (id, code) ->
        ClawAlertDialog(
            onDismissRequest = { if (!confirming) pending = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    Api.request(
                                        "POST", "/api/auth/qr/confirm",
                                        JSONObject().put("id", id).put("code", code),
                                        timeoutSeconds = 15,
                                    )
                                }
                                message = "已在「${device}」上登录" to "回到电脑上看看吧。"
                            } catch (e: Exception) {
                                message = "没能登录电脑" to (((e as? ApiError)?.message) ?: "网络出错了，请重试")
                            } finally {
                                // Runs after success or failure alike, so the confirm dialog
                                // always closes and only the result dialog remains.
                                confirming = false
                                pending = null
                            }
                        }
                    },
                    enabled = !confirming,
                    content = { Text(if (confirming) "正在登录…" else "登录电脑") },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pending = null
                        // Best-effort: tell the server the login was declined; failures are ignored.
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                // Any failure of the cancel call is swallowed here; the dialog has
                                // already closed because pending was cleared before launching.
                                runCatching {
                                    Api.request(
                                        "POST", "/api/auth/qr/cancel",
                                        JSONObject().put("id", id).put("code", code),
                                        timeoutSeconds = 10,
                                    )
                                }
                            }
                        }
                    },
                    enabled = !confirming,
                    content = { Text("算了") },
                )
            },
            title = { Text("在「${device}」上登录钳多多？") },
            text = { Text("那台电脑会以你的账号登录。确认是你在操作。") },
        )
    }

    // Independent of pending, so an error found at scan time shows even though no confirm dialog
    // ever opened.
    message?.let { (title, body) ->
        ClawAlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }, content = { Text("好的") }) },
            title = { Text(title) },
            text = { Text(body) },
        )
    }
}
