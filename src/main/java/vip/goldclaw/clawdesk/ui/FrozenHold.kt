package vip.goldclaw.clawdesk.ui

/**
 * Snapshot of a voice hold: its text, level samples, length in seconds and the
 * [action] to take with it.
 */
internal class FrozenHold {
    /**
     * A new hold uses Send until another action is assigned.
     */
    var action: HoldAction = HoldAction.Send
    var text: String = ""
    var levels: List<Float> = emptyList()
    var seconds: Int = 0
}
