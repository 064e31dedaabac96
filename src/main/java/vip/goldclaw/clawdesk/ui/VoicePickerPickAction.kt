package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

// Click handler of a voice row: hands the captured values to the picker's pick logic.
class VoicePickerPickAction(
    val id: String,
    val name: String,
    val onPick: Function1<*, *>,
    val haptic: HapticFeedback,
    val selectedState: MutableState<*>,
) : () -> Any? {
    /**
     * Id and name are fixed when the row is built, so each click picks that row's voice.
     */
    override fun invoke(): Any? = onVoicePicked(id, name, onPick, haptic, selectedState)
}
