package vip.goldclaw.clawdesk.net

import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.TurnUsage
import vip.goldclaw.clawdesk.cards.TurnCards

object Api {
    data class MailDetail(
        val uid: Int,
        val subject: String,
        val from: String,
        val to: String,
        val date: String,
        val text: String,
        val attachments: List<MailAttachment>,
    )

    data class MailItem(
        val uid: Int,
        val from: String,
        val to: String,
        val subject: String,
        val date: String,
        val seen: Boolean,
    )

    data class MailTranslation(
        val subject: String,
        val text: String,
        val truncated: Boolean,
    )

    data class MailboxInfo(
        val address: String?,
        val enabled: Boolean,
    )

    /**
     * Every field may be null, and only account must be passed explicitly.
     */
    data class Me(
        val account: String?,
        val aiConsentVersion: String? = null,
        val wechatBindingNotice: WeChatBindingNotice? = null,
        val userId: String? = null,
    )

    /**
     * Only role and content must be given; a message built from those alone has an empty id, no
     * attachments or reply options, default cards, and stopped false.
     */
    data class Message(
        val role: String,
        val content: String,
        val id: String = "",
        val taskId: String? = null,
        val createdAt: String? = null,
        val attachments: List<MsgAttachment> = emptyList(),
        val usage: TurnUsage? = null,
        val stopped: Boolean = false,
        // 空列表 = 没有可选的回复选项
        val replyOptions: List<String> = emptyList(),
        val sourceType: String? = null,
        val cards: TurnCards = TurnCards(),
    )
}
