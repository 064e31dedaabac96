package vip.goldclaw.clawdesk

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.task.TaskActivityService

/**
 * Chat UI state; authGeneration and historyGeneration are captured before each async call so
 * results from an older login or history load are ignored.
 */
class AppStore : ViewModel() {
    val messages = mutableStateListOf<ChatMsg>()
    val conversations = mutableStateListOf<Api.Conversation>()
    private val reveal = ReplyReveal()
    private var historyGeneration = 0
    private var authGeneration = 0
    private var bootStartedAt = 0L
    private var activeTurnConversation: String? = null
    private var activeTurnUser: ChatMsg? = null
    private var activeTurnReply: ChatMsg? = null
    private var followupAccountId: String? = null
    private var restoredFromCache = false

    fun boot() {
        bootStartedAt = System.currentTimeMillis()
        val generation = authGeneration
        val session = Api.captureFollowupSession()
        viewModelScope.launch {
            if (!Api.isLoggedIn()) { setPhase(Phase.Login); return@launch }
            restoreFromCache()
            // 先进入应用,再在后台确认"我是谁"。
            setPhase(Phase.App)
            val identity = withContext(Dispatchers.IO) { runCatching { Api.identity(session) } }
            // A re-login since boot started, or a changed or missing session, makes this identity
            // result stale.
            if (generation != authGeneration || session == null ||
                !Api.isSessionCurrent(session)) return@launch
            identity.getOrNull()?.let(::applyIdentity)
            identity.exceptionOrNull()?.let { e ->
                Log.w("ClawDesk", "boot identity failed: $e")
                // Only 401/403 log out; any other failure keeps the cached app and skips
                // afterAuthenticated, refreshing consent only.
                if ((e as? ApiError)?.status == 401 || (e as? ApiError)?.status == 403) {
                    logout()
                    setLoadError("登录已过期,请重新登录")
                } else {
                    // 临时网络失败不等同于 401：仍保留本地 token 和缓存，
                    // 让用户能停留在已恢复的应用内并重新探活。
                    refreshAiConsent()
                }
                return@launch
            }
            afterAuthenticated()
        }
    }

    // 只用本机缓存画第一屏(不打网络)。
    // 只在未选会话且消息区空时补填,绝不覆盖用户已经点出来 / 正在流式的状态。
    private fun restoreFromCache() {
        // An empty or missing cache leaves the current list untouched.
        Api.cachedConversations()?.takeIf { it.isNotEmpty() }?.let {
            conversations.clear()
            conversations.addAll(it)
        }
        // Never overwrite a conversation the user opened or a reply that is streaming.
        if (conversationId != null || messages.isNotEmpty()) return
        val last = Prefs.lastConversationId ?: return
        Api.cachedMessages(last)?.takeIf { it.isNotEmpty() }?.let {
            messages.addAll(historyMessages(it))
            setEarlierCursor(Api.cachedMessagePage(last)?.nextCursor)
            setConversation(last)
            restoredFromCache = true
        }
    }

    // 登录成功后立即进入应用并开始拉数据。
    fun onLoggedIn() {
        // The increment invalidates every callback captured under the previous login.
        val generation = ++authGeneration
        val session = Api.captureFollowupSession()
        TaskActivityService.onAccountChanged()
        setAiConsentVersion(null)
        setConsentChecking(true)
        setConsentError(null)
        setConsentGrantError(null)
        setConsentNeedsUpdate(false)
        setPhase(Phase.App)
        setLoadError(null)
        viewModelScope.launch {
            if (generation != authGeneration || session == null ||
                !Api.isSessionCurrent(session)) return@launch
            withContext(Dispatchers.IO) { runCatching { Api.identity(session) } }
                .onSuccess {
                    if (generation == authGeneration && Api.isSessionCurrent(session)) {
                        applyIdentity(it)
                        afterAuthenticated()
                    }
                }
                .onFailure {
                    if (generation != authGeneration || !Api.isSessionCurrent(session)) return@launch
                    // Unlike boot, a non-auth failure here still loads account and conversations.
                    if ((it as? ApiError)?.status == 401 || (it as? ApiError)?.status == 403) {
                        logout(); setLoadError("登录已过期,请重新登录")
                    } else afterAuthenticated()
                }
        }
    }

    // 未识别 → 临时称呼「钳多多」;识别了 → 用名字。这里只存名字。
    internal fun applyIdentity(id: Api.Identity) {
        // Named only when filled is set and the name is non-empty; otherwise the placeholder name
        // is stored.
        val named = id.filled && !id.name.isNullOrEmpty()
        val name = if (named) id.name else "钳多多"
        setAgentNamed(named)
        setAgentName(name)
        Prefs.setAgentName(name)
    }

    internal fun afterAuthenticated() {
        // 账号和会话与 brain overview 并行拉取,不等它。
        refreshAiConsent()
        val generation = authGeneration
        viewModelScope.launch {
            // Both requests start before refreshConversations, so all three run in parallel.
            val meTask = async(Dispatchers.IO) { runCatching { Api.me() }.getOrNull() }
            val brainTask = async(Dispatchers.IO) { runCatching { Api.brain() }.getOrNull() }
            refreshConversations()
            restoreLastConversation()
            val me = meTask.await()
            // Checked after every await, because a login change can happen while suspended.
            if (generation != authGeneration) return@launch
            me?.let { me ->
                setAccount(me.account); Prefs.setAccount(me.account)
                followupAccountId = me.userId
                applyWeChatBindingNotice(me.wechatBindingNotice)
                restoreFollowups()
                startFollowupPolling()
            }
            // Child launch, so these refreshes don't delay applying the brain overview.
            launch {
                pulseStore.refresh()
                taskStore.refreshActions()
                eapStore.refreshBinding()
            }
            LivePageCenter.refresh(true, Api.isLoggedIn())
            val overview = brainTask.await()
            if (generation != authGeneration) return@launch
            // A failed overview counts as disabled with a null page count.
            setBrainEnabled(overview?.enabled == true)
            setBrainPageCount(overview?.pages?.size)
        }
    }

    // ── AI 处理同意 ────────────────────────────────
    fun refreshAiConsent() {
        val generation = authGeneration
        setConsentChecking(true); setConsentError(null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { Api.aiConsent() } }
                .onSuccess {
                    if (generation == authGeneration) {
                        setAiConsentVersion(it.acceptedVersion)
                        setConsentNeedsUpdate(it.needsUpdate)
                        setConsentChecking(false)
                    }
                }
                .onFailure {
                    if (generation == authGeneration) {
                        setConsentChecking(false)
                        setConsentError(describeConsentLoadFailure(it))
                    }
                }
        }
    }

    fun grantAiConsent() {
        // 提交中或检查中不重复授权;旧登录代的回调不能改重新登录或切换账号后的状态。
        if (consentSubmitting || consentChecking) return
        val generation = authGeneration
        setConsentSubmitting(true); setConsentGrantError(null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { Api.acceptAiConsent() } }
                .onSuccess {
                    if (generation == authGeneration) {
                        setAiConsentVersion(it.acceptedVersion)
                        setConsentNeedsUpdate(it.needsUpdate)
                        setConsentSubmitting(false)
                        setConsentChecking(false)
                    }
                }
                .onFailure {
                    if (generation == authGeneration) {
                        setConsentSubmitting(false)
                        setConsentGrantError("保存失败：${it.message ?: "请稍后再试"}")
                    }
                }
        }
    }

    // 让用户重新阅读并授权。
    fun requestAiConsentAgain() {
        setAiConsentVersion(null)
    }

    fun refreshConversations() {
        val generation = authGeneration
        viewModelScope.launch { runCatching { withContext(Dispatchers.IO) { Api.conversations() } }
            .getOrNull()?.let {
                if (generation == authGeneration) {
                    conversations.clear()
                    conversations.addAll(it)
                }
            } }
    }

    // 冷启 / 重登录后,把上次打开的会话重新拉回消息区。
    // 已从缓存恢复的同一会话则用服务端的页刷新;会话已被删(404)就清空。
    private suspend fun restoreLastConversation() {
        val last = Prefs.lastConversationId ?: return
        if (conversationId == null && messages.isEmpty()) {
            openConversation(last, quiet = true); return
        }
        // One-shot refresh: only a conversation restored from cache, still shown and not
        // streaming, gets the server page; the flag is cleared first so a second call never
        // re-fetches.
        if (!restoredFromCache || conversationId != last || streaming) return
        restoredFromCache = false
        val requestedConversation = last
        val generation = historyGeneration
        val result = withContext(Dispatchers.IO) { runCatching {
            Api.messagePage(requestedConversation)
        } }
        val page = result.getOrNull()
        if (page != null && conversationId == requestedConversation &&
            !streaming && historyGeneration == generation) {
            val previous = messages.toList()
            val previousConversation = conversationId
            val canonical = FollowupSafety.restoreLiveMessages(
                canonicalMessages = historyMessages(page.items),
                pageStillStreaming = streaming,
                currentConversationId = activeTurnConversation,
                loadedConversationId = page.conversationId,
                livePrompt = activeTurnUser,
                liveReply = activeTurnReply,
            )
            messages.clear(); messages.addAll(canonical)
            setEarlierCursor(page.nextCursor)
            setConversation(page.conversationId)
            if (previous.isNotEmpty() && previousConversation == page.conversationId) {
                carryOverVoiceState(previous)
            }
            stopVoiceIfOrphaned()
            restoreProcessHistory(page.conversationId)
        }
        // Only a 404 with no newer history load in between clears the thread; other failures keep
        // the cached messages.
        if (page == null && historyGeneration == generation &&
            (result.exceptionOrNull() as? ApiError)?.status == 404) {
            messages.clear(); setEarlierCursor(null); setConversation(null)
        }
    }

    // 打开历史会话：拉它的消息页填进来,作为你现在正在聊的那条线程,后续追问接着聊。
    // quiet=true 用于冷启/重登录自动恢复:若被删/网络断就当没有,不弹横幅(只清持久 id)。
    suspend fun openConversation(id: String, quiet: Boolean = false) {
        // A quiet reopen of the conversation already shown first waits on reveal.awaitDone so the
        // reply being revealed isn't replaced mid-way.
        if (quiet && id == conversationId) reveal.awaitDone(650)
        // Bumped before the request, so any later open makes this result stale when it returns.
        val opening = ++historyGeneration
        setLoadingEarlier(false)
        setLoadingHistory(true)
        val loaded = withContext(Dispatchers.IO) { runCatching { Api.messagePage(id) } }
        // A newer open owns the loading flags and the message list; this stale result is dropped
        // without touching either.
        if (opening != historyGeneration) return
        setLoadingHistory(false)
        loaded.onSuccess {
            val previous = messages.toList()
            val previousConversation = conversationId
            messages.clear()
            messages.addAll(historyMessages(it.items))
            setEarlierCursor(it.nextCursor)
            // Jump to the bottom only when switching threads; reloading the same thread keeps the
            // scroll.
            if (previousConversation != it.conversationId) setFollowBottom(true)
            setConversation(it.conversationId)
            restoreProcessHistory(it.conversationId)
            // Voice state is carried over only when the same conversation is reloaded.
            if (previous.isNotEmpty() && previousConversation == it.conversationId) {
                carryOverVoiceState(previous)
            }
            stopVoiceIfOrphaned()
        }.onFailure {
            // A quiet restore that fails forgets the saved id so the next start doesn't retry it.
            if (quiet) Prefs.setLastConversationId(null)
            else setLoadError((it as? ApiError)?.message ?: "打不开这个会话")
        }
    }

}
