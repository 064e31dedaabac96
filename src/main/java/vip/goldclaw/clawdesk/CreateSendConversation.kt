package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** Creates the conversation for this send under the placeholder title. */
internal suspend fun createSendConversation(
    placeholderTitle: String,
    session: Api.FollowupSession
): String = Api.createConversation(placeholderTitle, session)
