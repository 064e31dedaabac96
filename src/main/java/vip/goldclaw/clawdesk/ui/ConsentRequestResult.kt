/*
 * Grants consent, then fetches the voice catalog; an exception from either becomes a failed
 * Result, and the catalog call is skipped if the grant throws.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

internal suspend fun consentRequestResult(): Result<Api.CallVoiceCatalog> =
    runCatching {
        Api.grantAiConsent()
        Api.callVoices()
    }
