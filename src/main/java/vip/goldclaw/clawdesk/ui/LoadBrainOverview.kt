/*
 * Fetches the overview and returns a thrown exception as a failed Result.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

suspend fun loadBrainOverview(): Result<Pair<Api.BrainOverview, String>> = runCatching { BrainGraphApi.overview() }
