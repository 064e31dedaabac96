/*
 * Holds the live recording settings read from a JSON object, plus derived values for the UI. parse
 * fills every field through the boolOrNull, intOrNull, strOrNull and doubleOrNull helpers, and the
 * getters then combine or tidy those fields.
 */
package vip.goldclaw.clawdesk.recording

import org.json.JSONObject

/** 与实时录音档相关的强类型设置子集。 */
data class LiveRecSettings(
    val available: Boolean,
    val liveAvailable: Boolean? = null,
    val livePartMs: Int? = null,
    val liveMaxPartBytes: Int? = null,
    val liveSampleRate: Int? = null,
    val consentRequired: Boolean? = null,
    val consentVersion: String? = null,
    val notice: String? = null,
    val blockedReason: String? = null,
    val liveBlockedReason: String? = null,
    val creditsPerHour: Double? = null,
    val maxUploadBytes: Long? = null,
) {
    /** 整体可用且实时档开启时才显示实时入口。 */
    val showsLiveEntry: Boolean
        get() = available && (liveAvailable ?: false)

    /**
     * Trims the live blocked reason and maps a blank result to null, so "  " gives null and " busy
     * " gives "busy".
     */
    val liveBlockedText: String?
        get() = liveBlockedReason?.trim()?.ifEmpty { null }

    companion object {
        /**
         * Only available falls back to false when its value is null; every other field keeps null.
         */
        fun parse(o: JSONObject): LiveRecSettings {
            // max_upload_bytes is read as a Double and truncated toward zero by toLong, so 1.5E9
            // becomes 1500000000.
            return LiveRecSettings(
                available = o.boolOrNull("available") ?: false,
                liveAvailable = o.boolOrNull("live_available"),
                livePartMs = o.intOrNull("live_part_ms"),
                liveMaxPartBytes = o.intOrNull("live_max_part_bytes"),
                liveSampleRate = o.intOrNull("live_sample_rate"),
                consentRequired = o.boolOrNull("consent_required"),
                consentVersion = o.strOrNull("consent_version"),
                notice = o.strOrNull("notice"),
                blockedReason = o.strOrNull("blocked_reason"),
                liveBlockedReason = o.strOrNull("live_blocked_reason"),
                creditsPerHour = o.doubleOrNull("credits_per_hour"),
                maxUploadBytes = o.doubleOrNull("max_upload_bytes")?.toLong(),
            )
        }
    }
}
