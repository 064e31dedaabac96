/*
 * Does nothing unless focusOnReturn is set; otherwise waits one frame, requests focus (a throw
 * there is ignored), shows the keyboard if present, then clears the flag.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.focusAfterReturn(
  keyboard: SoftwareKeyboardController?,
  focusOnReturn: MutableState<Boolean>,
  focus: FocusRequester,
) {
  if (!focusOnReturn.value) return
  withFrameNanos { }
  runCatching { focus.requestFocus() }
  keyboard?.show()
  focusOnReturn.value = false
}
