/*
 * Hosts the app's single Compose screen. It turns incoming intents (share-sheet payloads, a
 * one-shot music flag, notification conversation requests, recorder intents) into state, then
 * shows a loading, login, consent or chat UI based on the store's phase. onCreate and onNewIntent
 * feed the same handlers, and the Compose state they set is consumed by LaunchedEffects once the
 * store reaches Phase.App. Lifecycle callbacks tell TaskActivityService whether the activity is in
 * the foreground. Other effects report the visible conversation to the service and pass task
 * completions on to the store.
 */
package vip.goldclaw.clawdesk

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.share.ShareInbox
import vip.goldclaw.clawdesk.task.TaskActivityService
import vip.goldclaw.clawdesk.task.TaskCompletionTracker
import vip.goldclaw.clawdesk.ui.AiConsentScreen
import vip.goldclaw.clawdesk.ui.AppUpdateDialog
import vip.goldclaw.clawdesk.ui.ChatScreen
import vip.goldclaw.clawdesk.ui.ClawDeskTheme
import vip.goldclaw.clawdesk.ui.LoginScreen
import vip.goldclaw.clawdesk.ui.PurchaseNav
import vip.goldclaw.clawdesk.ui.PurchaseOverlay
import vip.goldclaw.clawdesk.ui.ShareInboxDialog
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.update.AppUpdater
import vip.goldclaw.clawdesk.update.LocalAppUpdater
import vip.goldclaw.clawdesk.voice.ReplyVoice
import vip.goldclaw.clawdesk.voice.runTtsProbeIfRequested

class MainActivity : ComponentActivity() {
    private lateinit var shareInbox: ShareInbox
    /**
     * Compose state, so that setting it from onNewIntent restarts the effect keyed on it; it is
     * cleared only after the Music route has been opened in Phase.App.
     */
    private var musicRequested by mutableStateOf(false)

    /** Accept a share-sheet payload into the inbox and clear it from the intent. */
    private fun receiveShare(intent: Intent) {
        val action = intent.action
        // Only the two send actions count as shares; any other intent passes through unchanged.
        if (action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE) {
            shareInbox.receive(intent)
            // Rewriting the action and dropping both payload extras means a later pass over this
            // same Intent object does not receive the share a second time.
            intent.action = Intent.ACTION_MAIN
            intent.removeExtra(Intent.EXTRA_TEXT)
            intent.removeExtra(Intent.EXTRA_STREAM)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newest intent instead of the launch intent.
        setIntent(intent)
        receiveShare(intent)
        // Can only set the flag; an absent or false extra never cancels a request that is still
        // pending.
        if (intent.getBooleanExtra("open_music", false)) musicRequested = true
        takeConversationRequest(intent)
        LiveRecorder.takeIntent(intent)
    }

    /** Take a conversation-open request whose session may still be opened, then clear its extras. */
    private fun takeConversationRequest(intent: Intent) {
        val id = intent.getStringExtra("open_conversation")
        val sourceSession = intent.getStringExtra("task_notification_session")
        // The request is kept only when the id is non-empty and canOpen accepts the notification's
        // session against the service's current one; the check is repeated before opening, because
        // the session may change before the app phase is reached.
        if (!id.isNullOrEmpty() && TaskCompletionTracker.canOpen(
                sourceSession, TaskActivityService.currentSession(),
            )) {
            conversationRequested = ConversationRequest(id, sourceSession!!)
        }
        // Both extras are removed whether or not the request was accepted, so the same intent
        // cannot yield it again.
        intent.removeExtra("open_conversation")
        intent.removeExtra("task_notification_session")
    }

    override fun onStart() {
        super.onStart()
        // Paired with onBackground in onStop, so the service sees a foreground span from start to
        // stop.
        TaskActivityService.onForeground()
    }

    override fun onStop() {
        TaskActivityService.onBackground()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // KeepAwake is attached once in onCreate and resynced on every resume.
        KeepAwake.resync()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        ReplyVoice.init(this)
        KeepAwake.attach(this)
        TaskActivityService.bind(this)
        // Obtained through ViewModelProvider so the inbox outlives configuration changes; the
        // composition reads shareInbox.active from this same instance.
        shareInbox = ViewModelProvider(this)[ShareInbox::class.java]
        // Share-sheet entry: receive the shared text/files into the inbox, regardless of login state.
        receiveShare(intent)
        // Music entry (one-shot): surface the Music list once the app is reachable.
        musicRequested = intent.getBooleanExtra("open_music", false)
        takeConversationRequest(intent)
        LiveRecorder.takeIntent(intent)
        enableEdgeToEdge()
        setContent {
            ClawDeskTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val store: AppStore = viewModel()
                    val updater: AppUpdater = viewModel()
                    // Keyed on Unit, so boot runs once for as long as this composition lives.
                    LaunchedEffect(Unit) { store.boot() }
                    // While started, forward task completions that may be opened in this session.
                    LaunchedEffect(store) {
                        // Collection is cancelled on stop and restarted on start, so completions
                        // emitted while stopped are not collected by this block.
                        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            TaskActivityService.completions.collect { completion ->
                                if (TaskCompletionTracker.canOpen(
                                    completion.session,
                                    TaskActivityService.currentSession(),
                                )) store.onTaskCompleted(completion.conversationId)
                            }
                        }
                    }
                    // Once in the app, start the music completion job and open a requested Music route.
                    LaunchedEffect(store.phase, musicRequested) {
                        // Reruns whenever phase or musicRequested changes, so
                        // MusicCompletionJob.start is called again on each rerun in Phase.App,
                        // including the rerun caused by clearing the flag below.
                        if (store.phase == Phase.App) {
                            MusicCompletionJob.start(this@MainActivity)
                            if (musicRequested) {
                                store.route = Route.Music
                                musicRequested = false // one-shot
                            }
                        }
                    }
                    // Debug probes, started once the app is reached; each runs only when its Prefs debug key is set.
                    LaunchedEffect(store.phase == Phase.App) {
                        // The key is a boolean, so the effect restarts only when the app phase is
                        // entered or left, not on every phase change; the third probe runs inline
                        // after the two launched ones.
                        if (store.phase == Phase.App) {
                            launch { runTtsProbeIfRequested() }
                            launch { store.runStopProbeIfRequested() }
                            TaskActivityService.runProbeIfRequested(store.agentName)
                        }
                    }
                    // Open a notification's conversation once the app is reached and consent is given.
                    LaunchedEffect(store.phase, store.needsAiConsent, conversationRequested) {
                        // For example, a request taken during Login waits here; once login
                        // completes and consent is given, it is cleared first and then opened only
                        // if its session can still be opened, so a stale request is dropped rather
                        // than retried.
                        val request = conversationRequested
                        if (request != null && store.phase == Phase.App && !store.needsAiConsent) {
                            conversationRequested = null
                            if (TaskCompletionTracker.canOpen(
                                    request.session, TaskActivityService.currentSession(),
                                )) store.openFromNotification(request.id)
                        }
                    }
                    // Tell the service which conversation is plainly visible in Chat, or none.
                    LaunchedEffect(
                        store.phase, store.route, store.conversationId, store.preview,
                        store.needsAiConsent, store.consentChecking, store.consentError,
                        updater.inCall, shareInbox.active, PurchaseNav.target,
                    ) {
                        // The keys cover every input of the predicate below; takeIf yields null as
                        // soon as any condition fails, e.g. an open preview or an active call
                        // reports no visible conversation.
                        TaskActivityService.showConversation(
                            store.conversationId.takeIf {
                                store.phase == Phase.App &&
                                    store.route == Route.Chat &&
                                    store.preview == null &&
                                    !store.needsAiConsent &&
                                    !store.consentChecking &&
                                    store.consentError == null &&
                                    !updater.inCall &&
                                    // Share and purchase dialogs cover the chat.
                                    !shareInbox.active &&
                                    PurchaseNav.target == null
                            },
                        )
                    }
                    // Automatic update check every 15 minutes while resumed.
                    LaunchedEffect(updater) {
                        // The loop is cancelled on pause; each resume checks immediately and then
                        // every UPDATE_CHECK_INTERVAL_MS while resumed.
                        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                            while (isActive) {
                                updater.automaticCheck()
                                delay(UPDATE_CHECK_INTERVAL_MS)
                            }
                        }
                    }
                    CompositionLocalProvider(LocalAppUpdater provides updater) {
                        when (store.phase) {
                            Phase.Loading -> Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                CircularProgressIndicator()
                            }
                            Phase.Login -> {
                                // A load error takes priority; otherwise, while a share is
                                // pending, a prompt about continuing the share after login is
                                // shown.
                                val boot = store.loadError ?: if (shareInbox.active) "请先登录，登录后继续处理分享" else null
                                LoginScreen(boot) { store.onLoggedIn() }
                            }
                            Phase.App ->
                                // AI-service consent gate: no chat UI until consent is checked and accepted.
                                if (store.consentChecking || store.needsAiConsent || store.consentError != null) {
                                    AiConsentScreen(store)
                                } else {
                                    ChatScreen(store)
                                    PurchaseOverlay()
                                }
                        }
                        // Share-sheet entry: the target chooser over the chat surface. Not shown before
                        // AI-service consent, during a call, on the Devices route or over a preview.
                        if (store.phase == Phase.App && !store.consentChecking && !store.needsAiConsent && store.consentError == null &&
                            !updater.inCall && store.route != Route.Devices && store.preview == null) {
                            ShareInboxDialog(shareInbox, store)
                        }
                        // The update dialog is only active while nothing else is in progress on screen.
                        AppUpdateDialog(
                            updater,
                            (store.phase == Phase.Login ||
                                (!store.consentChecking && !store.needsAiConsent &&
                                        store.consentError == null)) && (
                                !shareInbox.active &&
                                    store.phase != Phase.Loading &&
                                    !updater.inCall &&
                                    !store.streaming && !store.uploading &&
                                    store.route != Route.Devices &&
                                    store.preview == null &&
                                    !LiveRecorder.isActive
                                ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Carries the notification session along with the id, so canOpen can be checked again when the
     * request is finally consumed.
     */
    private data class ConversationRequest(val id: String, val session: String)
    /**
     * Compose state initialized at construction, so the conversation-opening effect reruns
     * whenever onNewIntent stores a new request.
     */
    private var conversationRequested by mutableStateOf<ConversationRequest?>(null)

    private companion object {
        /**
         * 1000 × 60 × 15 = 900000 ms, i.e. fifteen minutes.
         */
        const val UPDATE_CHECK_INTERVAL_MS = 1_000L * 60 * 15
    }
}
