/*
 * Sends the order held in the Ref's element to CardsApi.reorderFollowups, and wraps any exception
 * in a Result.
 */
package vip.goldclaw.clawdesk

import kotlin.jvm.internal.Ref
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.CardsApi

fun reorderFollowupsResult(
    cid: String,
    desired: Ref.ObjectRef<List<String>>,
    session: Api.FollowupSession,
): Result<List<Api.Followup>> =
    runCatching {
        // The element is read only when the call runs, so it sends whatever order the Ref holds at
        // that moment.
        CardsApi.reorderFollowups(cid, desired.element, session)
    }
