/*
 * Holds the third-party AI disclosure: lists of data kinds and recipients for display, the full
 * disclosure text, and a consent version string. needsConsent compares the version a user accepted
 * with the current one. Any stored value that is not exactly the current string, including null,
 * makes the gate ask again.
 */
package vip.goldclaw.clawdesk

/**
 * Third-party AI disclosure: what is sent, who receives it, and the consent
 * version that decides whether the user has to be asked again.
 */
object AiConsent {

    /**
     * Each kind keys exactly one entry in dataItems, which follows the same declaration order.
     */
    enum class DataKind { Chat, Files, History, Memory }

    /** What is sent, named in plain language. */
    val dataItems: List<Pair<DataKind, String>> = listOf(
        DataKind.Chat to "你在聊天里发的文字,以及语音通话时你说的话",
        DataKind.Files to "你上传或分享给它的图片、文档、文件内容",
        DataKind.History to "为了让它接得上话,当前会话和本账号其他会话的近期对话记录",
        DataKind.Memory to "你让它记住的信息(长期记忆),在需要时被检索并一并送出",
    )

    /** Who receives it, and for what. */
    val vendors: List<Pair<String, String>> = listOf(
        "深度求索 DeepSeek" to "对话理解与文本生成",
        "阿里云 通义千问" to "长期记忆的语义检索",
        "稀宇科技 MiniMax" to "图像理解、图像生成、语音合成",
        "火山引擎 豆包" to "实时语音对话与语音识别",
        "阶跃星辰 StepFun" to "文本与图片理解、任务和提醒处理、实时语音对话,以及请求所需的近期记录与记忆处理",
    )

    /** Changing it re-asks every user. */
    const val version = "2026-10-10"

    // Full disclosure text shown to the user.
    const val disclosure =
        """会送出哪些内容
聊天文字、通话语音、上传或分享的图片和文件、同一账号近期相关对话，以及检索出的长期记忆。

会送给谁
深度求索 DeepSeek：文本理解与生成。
阿里云通义千问：长期记忆的语义检索。
稀宇科技 MiniMax：图像理解、图像生成与语音合成。
火山引擎豆包：实时语音对话与识别。
阶跃星辰 StepFun：文字与图片理解、任务与提醒处理、实时语音对话，以及请求所需的近期记录与记忆处理。

它们按我们的委托处理这些内容，我们要求其提供同等保护。

你可以随时撤回
在官网设置的 AI 处理同意中可撤回，也可注销账号；撤回后不能继续 AI 对话，已有记录不受影响。"""

    const val privacyUrl = "https://app.example/privacy"

    /** Version changed (or never accepted) — the gate must show the disclosure. */
    fun needsConsent(acceptedVersion: String?): Boolean = acceptedVersion != version
}
