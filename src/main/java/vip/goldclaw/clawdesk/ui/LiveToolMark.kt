/*
 * Holds one gutter marker at a text offset; marks default to the tool kind, and the companion
 * builds steer marks.
 */
package vip.goldclaw.clawdesk.ui

/** 工具 gutter 标:在正文 offset 处落标,带工具名、阶段与种类(tool / steer)。 */
data class LiveToolMark(val offset: Int, val name: String, val phase: String, val orphanResult: Boolean = false, val kind: String = KIND_TOOL) {
    companion object {
        const val KIND_TOOL = "tool"
        const val KIND_STEER = "steer"
        /**
         * Sets name, phase and kind all to "steer", leaving orphanResult false.
         */
        fun steer(offset: Int) = LiveToolMark(offset = offset, name = KIND_STEER, phase = KIND_STEER, kind = KIND_STEER)
    }
}
