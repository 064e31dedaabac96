package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Shows a music task card: the task is polled in the background, its result
// and last error are kept in state, and an action button appears once the
// task has succeeded.
@Composable
fun MusicTaskCard(id: String) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val task = remember(id) { mutableStateOf<JSONObject?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  // Polls every five seconds; while the host is not resumed, only waits.
  LaunchedEffect(id) {
    while (isActive) {
      // When the context is not a LifecycleOwner the state is null and polling runs regardless of
      // visibility.
      val lifecycleOwner = context as? LifecycleOwner
      val lifecycleState = lifecycleOwner?.lifecycle?.currentState
      if (lifecycleState != null && !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
        delay(5_000)
        continue
      }
      try {
        // A failed fetch keeps the last task value, so the title stays while the error text
        // replaces the status.
        task.value = withContext(Dispatchers.IO) { fetchMusicTask(id) }
        error.value = null
      } catch (e: Exception) {
        // An exception with no message leaves error null, so the status line still shows.
        error.value = e.message
      }
      delay(5_000)
    }
  }
  fun retry() {
    scope.launch {
      // A null result leaves the error as it was; any returned message is shown and hides the
      // button.
      val retryError = retryMusicTask(context, id) ?: return@launch
      error.value = retryError
    }
  }
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(
        task.value?.optString("title") ?: "AI 音乐",
        style = MaterialTheme.typography.titleMedium,
      )
      Text(
        error.value ?: when (task.value?.optString("status")) {
          "succeeded" -> "音乐已完成"
          "failed" -> "创作失败"
          "cancelled" -> "已取消"
          else -> "正在创作"
        },
        style = MaterialTheme.typography.bodySmall,
      )
      // The button needs both a succeeded status and no error; an error from retry hides it until
      // the next good poll.
      if (task.value?.optString("status") == "succeeded" && error.value == null) {
        TextButton(onClick = ::retry) { musicRetryLabel() }
      }
    }
  }
}
