/*
 * Runs the press-and-hold dictation loop. Each press goes through startHold, the finger's window x
 * position picks a HoldAction that is mirrored into holdAction while the finger moves, and on
 * release endHold receives the final action. The Compose state objects are passed through to those
 * two helpers.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope

import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.update.AppUpdater
import vip.goldclaw.clawdesk.voice.Dictation

/**
 * Hold-to-dictate gesture: a press starts recording, and on release one action is fired based on
 * the horizontal finger position — left third cancels, right third edits, anything else sends.
 * Moving less than [armThresholdPx] from the initial press always sends.
 */
internal suspend fun PointerInputScope.holdGesture(
  armThresholdPx: Float,
  screenWidthPx: Float,
  haptics: HapticFeedback,
  micGranted: MutableState<Boolean>,
  askMic: ManagedActivityResultLauncher<String, Boolean>,
  dictation: Dictation,
  updater: AppUpdater,
  micError: MutableState<String?>,
  dictationSession: MutableState<Api.FollowupSession?>,
  seconds: MutableIntState,
  livePartial: MutableState<String>,
  holdAction: MutableState<HoldAction>,
  recording: MutableState<Boolean>,
  boxWindowX: MutableFloatState,
  coroutineScope: CoroutineScope,
  transcribing: MutableState<Boolean>,
  store: AppStore,
  dictationDraft: MutableState<String?>,
) {
  // While a transcription is running, the function returns at once and handles no presses at all.
  if (transcribing.value) return
  awaitPointerEventScope {
    while (true) {
      val down = awaitFirstDown(requireUnconsumed = false)
      // A false result from startHold skips this press and waits for the next one.
      if (!startHold(micGranted, askMic, dictation, haptics, updater, micError, dictationSession, seconds, livePartial, holdAction, recording)) {
        continue
      }
      var action = HoldAction.Send
      while (true) {
        val event = awaitPointerEvent()
        // An event with no changes ends the hold as if released, keeping the last action.
        val change = event.changes.firstOrNull() ?: break
        val dx = change.position.x - down.position.x
        // Window-space x is the box offset plus the local position. On a 1080 px screen, once dx
        // passes the threshold, x below 360 cancels and x above 720 edits.
        val x = boxWindowX.floatValue + change.position.x
        val nextAction = if (
          abs(dx) < armThresholdPx
        ) {
          HoldAction.Send
        } else when {
          x < screenWidthPx / 3f -> HoldAction.Cancel
          x > screenWidthPx * 2f / 3f -> HoldAction.Edit
          else -> HoldAction.Send
        }
        // Haptics fire only when the zone changes.
        if (nextAction != action) {
          haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
          action = nextAction
        }
        holdAction.value = action
        change.consume()
        // The release event's position still sets the action before the loop ends.
        if (!change.pressed) {
          break
        }
      }
      endHold(dictation, coroutineScope, recording, livePartial, dictationSession, transcribing, store, micError, dictationDraft, action)
      // Reset so the next press starts in Send.
      holdAction.value = HoldAction.Send
    }
  }
}
