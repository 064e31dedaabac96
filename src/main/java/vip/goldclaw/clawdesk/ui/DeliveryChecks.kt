/*
 * Shows a collapsible delivery-check report for one file. Clicking the header expands it and
 * fetches the report as JSON on the IO dispatcher. The result or an error message lands in Compose
 * state, and the expanded body renders the summary, one line per check, and the check time.
 * Collapsing only hides the body.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

import org.json.JSONObject

import vip.goldclaw.clawdesk.net.Api

@Composable
fun DeliveryChecks(fileId: String) {
    // All four states are keyed on fileId, so showing a different file resets expansion, busy
    // flag, report and error.
    var expanded by remember(fileId) { mutableStateOf(false) }
    var busy by remember(fileId) { mutableStateOf(false) }
    var report by remember(fileId) { mutableStateOf<JSONObject?>(null) }
    var error by remember(fileId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.padding(top = 4.dp)) {
        Text(
            when { busy -> "正在检查文件…"; expanded -> "▾ 收起交付检查"; else -> "▸ 查看交付检查" },
            color = muted, fontSize = 12.sp,
            modifier = Modifier.clickable(enabled = !busy) {
                // Collapsing makes no request, but every re-expand clears the old results and
                // fetches again.
                if (expanded) { expanded = false; return@clickable }
                expanded = true; busy = true; report = null; error = null
                scope.launch {
                    // Cancellation is rethrown so the coroutine stops when the scope is cancelled.
                    // Any other failure becomes a fixed message, and finally clears busy in both
                    // cases.
                    try {
                        report = withContext(Dispatchers.IO) {
                            Api.request("GET", "/api/files/${Api.encodePathSegment(fileId)}/delivery-checks", timeoutSeconds = 45)
                        }
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { error = "文件检查未完成，请下载核对；不能据此视为检查通过" }
                    finally { busy = false }
                }
            },
        )
        if (expanded) {
            error?.let { Text(it, fontSize = 12.sp, color = muted) }
            report?.let { r ->
                Text(r.optString("summary"), fontSize = 12.sp)
                val checks = r.optJSONArray("checks")
                // A missing "checks" array counts as length 0, so the loop and the !! below run
                // only when the array exists.
                for (i in 0 until (checks?.length() ?: 0)) {
                    val c = checks!!.getJSONObject(i)
                    // Any status other than "passed" or "warning", including an empty one, falls
                    // to the "未检查" label.
                    val state = when (c.optString("status")) { "passed" -> "已检查"; "warning" -> "待处理"; else -> "未检查" }
                    Text("${c.optString("label")} · $state\n${c.optString("detail")}",
                        fontSize = 12.sp, color = muted, modifier = Modifier.padding(top = 5.dp))
                }
                Text("检查时间：${r.optString("checked_at")}；仅对应本次读取的文件版本",
                    fontSize = 11.sp, color = muted)
            }
        }
    }
}
