/*
 * Keeps one app-wide, Compose-observed flag saying whether the recording entry sheet is open.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-level recording sheet visibility. */
object RecordingSheets {
  var entryOpen by mutableStateOf(false)
}
