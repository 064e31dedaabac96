package vip.goldclaw.clawdesk

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File
import java.security.MessageDigest

/**
 * Connection settings and app preferences. The server address can be switched later; it
 * defaults to [DEFAULT_BASE_URL].
 */
object Prefs {
    const val DEFAULT_BASE_URL = "https://clawdesk.example/_backend"

    /**
     * SharedPreferences file name; renaming it orphans every value already stored under the old
     * file.
     */
    private const val FILE = "clawdesk"

    /**
     * Incremented each time the effective base_url changes, so holders of an older value can tell
     * that their server switched. Read and write it under sessionLock.
     */
    internal var sessionRevision: Long = 0
    internal val sessionLock = Any()

    private lateinit var appContext: Context
    private lateinit var sp: SharedPreferences
    /**
     * Must run before any other member is used, because appContext and sp are lateinit and throw
     * until assigned.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        sp = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /** Chat UI text-size step (0..5), default 2. */
    var chatFontStep: Int
        get() = get("chat_font_step")?.toIntOrNull()?.coerceIn(0, 5) ?: 2
        set(v) { put("chat_font_step", v.coerceIn(0, 5).toString()) }

    // ---- Boot cache: last-known-good boot API responses ----
    // readBootCache returns null on miss/IO error. writeBootCache(name, null) deletes the
    // entry; writeBootCache(name, json) writes it (IO errors are swallowed).
    private fun cacheFile(name: String): File = File(appContext.cacheDir, "boot-$name.json")

    /**
     * A missing or unreadable file yields null, so callers cannot tell a miss from an IO error.
     */
    fun readBootCache(name: String): String? =
        runCatching { cacheFile(name).readText() }.getOrNull()

    fun writeBootCache(name: String, json: String?) {
        runCatching {
            // Passing null deletes the entry, so a stale cached response is not served again.
            if (json == null) cacheFile(name).delete() else cacheFile(name).writeText(json)
        }
    }

    fun clearBootCache() {
        runCatching {
            // listFiles returns null if the cache dir cannot be listed; the safe call then skips
            // the delete.
            appContext.cacheDir.listFiles()
                ?.filter { it.name.startsWith("boot-") }
                ?.forEach { it.delete() }
        }
    }

    /**
     * An empty stored string is treated as absent, matching put, which removes the key instead of
     * storing "".
     */
    private fun get(key: String): String? = sp.getString(key, null)?.takeIf { it.isNotEmpty() }

    private fun put(key: String, value: String?) {
        sp.edit {
            if (value.isNullOrEmpty()) remove(key) else putString(key, value)
        }
    }

    var baseUrl: String
        get() = synchronized(sessionLock) { get("base_url") ?: DEFAULT_BASE_URL }
        set(v) = synchronized(sessionLock) {
            val normalized = v.trim().trimEnd('/')
            // While either token exists, the new address is only staged; base_url and
            // sessionRevision stay as they are until applyPendingBaseUrlAfterLogout.
            if (!token.isNullOrEmpty() || !refreshToken.isNullOrEmpty()) {
                stageBaseUrl(normalized)
            } else if (normalized != baseUrl) {
                put("base_url", normalized)
                sessionRevision += 1
            }
        }

    /** Server entered while a session exists; it does not change the current session. */
    val pendingBaseUrl: String?
        get() = get("pending_base_url")

    /** Persists the chosen server as pending; [baseUrl] stays untouched. */
    fun stageBaseUrl(value: String): Boolean {
        synchronized(sessionLock) {
            val normalized = value.trim().trimEnd('/')
            // A blank address is rejected with false and nothing is written.
            if (normalized.isBlank()) return false
            // commit = true writes synchronously and returns whether the write succeeded.
            return sp.edit().putString("pending_base_url", normalized).commit()
        }
    }

    /**
     * Promotes the pending server to [baseUrl] once no session tokens remain.
     */
    fun applyPendingBaseUrlAfterLogout(): Boolean {
        synchronized(sessionLock) {
            // Refuses while any token remains, so the live session never switches servers mid-use.
            if (!token.isNullOrEmpty() || !refreshToken.isNullOrEmpty()) return false
            // Having nothing pending counts as success.
            val next = pendingBaseUrl ?: return true
            val changed = next != baseUrl
            val committed = sp.edit()
                .putString("base_url", next)
                .remove("pending_base_url")
                .commit()
            // The revision moves only when the write landed and the address actually differs.
            if (committed && changed) sessionRevision += 1
            return committed
        }
    }

    var token: String?
        get() = get("token")
        set(v) = put("token", v)

    var refreshToken: String?
        get() = get("refresh_token")
        set(v) = put("refresh_token", v)

    var taskNotificationSession: String?
        get() = get("task_notification_session")
        set(v) = put("task_notification_session", v)

    /** Last-opened conversation id. */
    var lastConversationId: String?
        get() = get("last_conversation_id")
        set(v) = put("last_conversation_id", v)

    private fun followupKey(owner: String): String {
        // Hashing gives a fixed 64-hex-character key for any owner, and the owner text never
        // appears in the key.
        val digest = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8))
        // Each byte becomes exactly two hex digits; negative bytes format as their unsigned value,
        // e.g. -1 becomes "ff".
        return "followup_" + digest.joinToString("") { "%02x".format(it) }
    }

    /** Follow-up journal stored under a SHA-256 key of [owner]. */
    fun readFollowupJournal(owner: String): String? = get(followupKey(owner))

    /**
     * Synchronous commit; the result reports whether the journal was persisted.
     */
    fun writeFollowupJournal(owner: String, value: String): Boolean =
        sp.edit().putString(followupKey(owner), value).commit()

    /** Agent display name; defaults to «钳多多». */
    var agentName: String
        get() = get("agent_name") ?: "钳多多"
        set(v) = put("agent_name", v)

    /** Task-notify permission asked once. */
    var taskNotifyAsked: Boolean
        get() = get("task_notify_asked") == "1"
        set(v) = put("task_notify_asked", if (v) "1" else null)

    /** Debug hook: task-notify probe name. */
    val debugTaskNotifyProbe: String? get() = get("debug_task_notify_probe")

    /** Debug hook: stop probe. */
    val debugStopProbe: String? get() = get("debug_stop_probe")

    /** WeChat-binding notice dismissed marker. */
    var wechatBindingNoticeDismissed: String?
        get() = get("wechat_binding_notice_dismissed")
        set(v) = put("wechat_binding_notice_dismissed", v)

    /** Debug hook: a WAV asset name to inject. No effect when unset. */
    var debugInjectWav: String?
        get() = get("debug_inject_wav")
        set(v) = put("debug_inject_wav", v)

    /** Debug hook: TTS probe. No effect when unset. */
    val debugTtsProbe: String? get() = get("debug_tts_probe")
    /** Milliseconds to let the TTS probe play before stopping. */
    val debugTtsProbeStopMs: Long?
        get() = get("debug_tts_probe_stop_ms")?.toLongOrNull()

    /** Voice used for the phone call — "" = default. */
    var callVoiceId: String
        get() = get("call_voice_id") ?: ""
        set(v) = put("call_voice_id", v)

    /** Display name for [callVoiceId]. */
    var callVoiceName: String
        get() = get("call_voice_name") ?: ""
        set(v) = put("call_voice_name", v)

    /** Chat-reply TTS voice — "" = default. */
    var ttsVoiceId: String
        get() = get("tts_voice_id") ?: ""
        set(v) = put("tts_voice_id", v)

    /** Display name for [ttsVoiceId]. */
    var ttsVoiceName: String
        get() = get("tts_voice_name") ?: ""
        set(v) = put("tts_voice_name", v)

    /**
     * Chat-TTS playback speed (0.5…2.0; 1.0 = normal). Unset or invalid → 1.0.
     */
    var ttsSpeed: Double
        get() = get("tts_speed")?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
            ?.coerceIn(0.5, 2.0) ?: 1.0
        set(v) = put("tts_speed", if (v == 1.0) null else v.coerceIn(0.5, 2.0).toString())

    /** Selectable chat-TTS speeds (value → label). */
    val TTS_SPEED_OPTIONS: List<Pair<Double, String>> = listOf(
        0.75 to "0.75×",
        1.0 to "1×",
        1.25 to "1.25×",
        1.5 to "1.5×",
    )

    /** Active account JSON; null before first connect. */
    var account: String?
        get() = get("account")
        set(v) = put("account", v)

    /** Appearance theme: "system" (follow OS) | "light" | "dark". */
    var appearance: String
        get() {
            // Any other stored value, including an unknown one, falls back to "system".
            val value = get("appearance")
            return if (value == "light" || value == "dark") value else "system"
        }
        set(v) = put("appearance", if (v == "system") null else v)

    /** Accent color key ("brand" = default). */
    var accentKey: String
        get() = get("accent_key") ?: "brand"
        set(v) = put("accent_key", if (v == "brand") null else v)

    /** In-app sound effects, default on; stored as "1" when turned off. */
    var soundEnabled: Boolean
        get() = get("sound_off") != "1"
        set(v) = put("sound_off", if (v) null else "1")

    /** In-app haptics, default on; stored as "1" when turned off. */
    var hapticsEnabled: Boolean
        get() = get("haptics_off") != "1"
        set(v) = put("haptics_off", if (v) null else "1")

    /** Local cache path for the user avatar. */
    val avatarFile: java.io.File get() = java.io.File(appContext.filesDir, "user-avatar.jpg")

    /** ETag of the cached avatar; null = no cached avatar. */
    var avatarEtag: String?
        get() = get("avatar_etag")
        set(v) = put("avatar_etag", v)

    /** Reply-voice toggle, default off. */
    var voiceReplyEnabled: Boolean
        get() = get("voice_reply_enabled") == "1"
        set(v) = put("voice_reply_enabled", if (v) "1" else null)

    /** In-call live captions, default off. */
    var callCaptions: Boolean
        get() = get("voicecall_captions") == "1"
        set(v) = put("voicecall_captions", if (v) "1" else null)

    /** Device chosen in settings as the default one; "" = not set. */
    var preferredAgentDeviceId: String
        get() = get("preferred_agent_device_id") ?: ""
        set(v) = put("preferred_agent_device_id", v)

    /**
     * Last known device per status ("ready", "running"): status → (device id, name), stored as a
     * JSON object of [id, name] pairs. Missing or unreadable → empty.
     */
    val lastDeviceNames: Map<String, Pair<String, String>>
        get() = runCatching {
            val o = org.json.JSONObject(get("last_device_names") ?: return emptyMap())
            o.keys().asSequence().mapNotNull { k ->
                o.optJSONArray(k)?.let { a -> k to (a.optString(0) to a.optString(1)) }
            }.toMap()
        }.getOrDefault(emptyMap())

    /** Performance preference: "battery" | "smart" | "smooth"; default "smart". */
    var performance: String
        get() = get("performance") ?: "smart"
        set(v) = put("performance", if (v == "smart") null else v)

}
