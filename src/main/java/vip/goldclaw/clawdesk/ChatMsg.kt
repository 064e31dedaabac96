package vip.goldclaw.clawdesk

import java.util.UUID

import vip.goldclaw.clawdesk.cards.TurnCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.voice.VoiceNote

/** One chat bubble. */
data class ChatMsg(
    val role: String,
    val text: String,
    val streaming: Boolean = false,
    val voice: VoiceNote? = null,
    val id: String = UUID.randomUUID().toString(),
    /** Server-side message id, if known. */
    val serverId: String? = null,
    /** Further voice attachments after the primary [voice]. */
    val moreVoices: List<VoiceNote> = emptyList(),
    /** Send/receive time in epoch ms; defaults to creation time. */
    val sentAt: Long = System.currentTimeMillis(),
    val taskId: String? = null,
    /** Token usage of the turn, if any. */
    val usage: TurnUsage? = null,
    /** Images and files attached to the turn. Empty for text turns. */
    val attachments: List<MsgAttachment> = emptyList(),
    val voiceKey: String? = null,
    /** The turn ended because the user hit Stop. */
    val stopped: Boolean = false,
    /** Milliseconds elapsed when the user hit Stop; null if unknown. */
    val stoppedAfterMs: Int? = null,
    /** Process snapshot of the turn, if any. */
    val process: Api.ProcessSnapshot? = null,
    /** Delivery receipt of the turn, if any. */
    val deliveryReceipt: Api.DeliveryReceipt? = null,
    /** Suggested options for the next user turn. */
    val replyOptions: List<String> = emptyList(),
    val sourceType: String? = null,
    /** Structured cards attached to this message. */
    val cards: TurnCards = TurnCards(),
) {
    /** Primary first, then the further voices — queue order. */
    val allVoices: List<VoiceNote>
        get() = listOfNotNull(voice) + moreVoices
}
