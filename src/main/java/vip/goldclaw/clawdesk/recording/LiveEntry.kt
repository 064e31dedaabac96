package vip.goldclaw.clawdesk.recording

import java.util.Locale

/**
 * 「语音对话」入口的显示门控(纯函数)。[SETTINGS_REFRESH_MS] 是设置缓存的刷新间隔,
 * 不是显隐条件——显示条件是 `isChatRoute` + `settings.showsLiveEntry` + 会话非外部。
 */
object LiveEntry {

    /** 设置缓存刷新间隔(5 分钟)。 */
    const val SETTINGS_REFRESH_MS: Long = 5 * 60 * 1000L

    /**
     * 入口是否该显示。
     * @param settings 缓存的设置快照;null = 隐藏。
     * @param isChatRoute 当前是否处于聊天路由。
     * @param conversationSourceType 当前会话的 source.type;trim 后非空且不是 internal
     *  (不区分大小写)= 隐藏。
     */
    fun visible(
        settings: LiveRecSettings?,
        isChatRoute: Boolean,
        conversationSourceType: String?,
    ): Boolean {
        // Settings that have not loaded yet (null) hide the entry.
        if (!isChatRoute || settings == null || !settings.showsLiveEntry) return false
        return !isExternal(conversationSourceType)
    }

    /** 非 internal = 外部会话(trim 后按 Locale.ROOT 小写比较);空值按 internal。 */
    fun isExternal(sourceType: String?): Boolean {
        val t = sourceType?.trim()
        // " Internal ", null and "" all count as internal, while "wechat" counts as external.
        return !t.isNullOrEmpty() && t.lowercase(Locale.ROOT) != "internal"
    }

    /** 设置缓存是否该重新拉取:无缓存、时间戳缺失或已满 5 分钟。 */
    fun shouldReloadSettings(hasSettings: Boolean, loadedAtMs: Long?, nowMs: Long): Boolean =
        !hasSettings || loadedAtMs == null || nowMs - loadedAtMs >= SETTINGS_REFRESH_MS
}
