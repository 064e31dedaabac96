package vip.goldclaw.clawdesk.net

import vip.goldclaw.clawdesk.TurnUsage
import vip.goldclaw.clawdesk.cards.TurnCards

class Api {
    data class Skill(val key: String, val name: String, val description: String)
    /**
     * Requirements and install specs default to empty lists when a skill declares neither.
     */
    data class OptionalSkill(
        val key: String,
        val name: String,
        val description: String,
        val requirements: List<DependencyRequirement> = emptyList(),
        val installSpecs: List<DependencyInstallSpec> = emptyList(),
    )
    data class Skills(val bundled: List<Skill>, val optional: List<OptionalSkill>)
    data class ProcessSnapshot(
        val id: String,
        val pid: Int?,
        val status: String,
        val summary: String,
        val command: String?,
        val cwd: String?,
        val outputTail: String?,
    )
    data class DeliveryReceipt(
        val sent: Boolean,
        val channel: String,
        val messageId: String?,
    )
    data class TaskToolCall(val tool: String, val startedAt: String?, val durationMs: Int?)
    /**
     * Every field after toolCalls has a default, so a status needs only its first four values;
     * cards then becomes an empty TurnCards.
     */
    data class TaskStatus(
        val status: String,
        val content: String?,
        val usage: TurnUsage?,
        val toolCalls: List<TaskToolCall>,
        val errorCode: String? = null,
        val process: ProcessSnapshot? = null,
        val deliveryReceipt: DeliveryReceipt? = null,
        val logicalWorkState: String? = null,
        val logicalQuestionId: String? = null,
        val logicalContinued: Boolean? = null,
        val clarificationUnavailable: Boolean = false,
        val replyOptions: List<String> = emptyList(),
        val cards: TurnCards = TurnCards(),
    ) {
        /**
         * A stop is reported as status "failed" with errorCode "TASK_STOPPED"; any other failure,
         * or a null error code, leaves this false.
         */
        val stopped: Boolean
            get() = status == "failed" && errorCode == "TASK_STOPPED"
    }
    data class ToolResult(val title: String, val url: String, val domain: String)
    data class ThinkingUpdate(
        val block: Int,
        val text: String,
        val reset: Boolean,
        val durationMs: Long,
        val thinkingMs: Long,
        val done: Boolean,
        val truncated: Boolean,
    )
}
