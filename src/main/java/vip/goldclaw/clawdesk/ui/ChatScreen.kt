/*
 * Builds the main chat screen in Compose around one shared AppStore. ChatScreen sets up lifecycle,
 * reveal-ticking and live-page effects, then shows a full-screen call, a full-screen file preview,
 * or the drawer-wrapped chat scaffold. Thread lays out the message list and keeps it pinned to the
 * bottom through several effects that read and write store.followBottom, a local drag flag and an
 * easing flag. Bubble, QueuedBubble and the live reply composables draw single rows, choosing
 * between streaming rows and finished content from store.reveal and msg.streaming. Composer owns
 * the local draft and the hold-to-talk state; startHold and endHold take those state holders as
 * parameters, so they change the same state the Composer draws.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.AttachmentRules
import vip.goldclaw.clawdesk.ChatMsg
import vip.goldclaw.clawdesk.FollowupSafety
import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.PendingAttachment
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.Route
import vip.goldclaw.clawdesk.ToolLabels
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.location.LocationPermissionEffect
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.ClarificationItem
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.task.TaskNotificationPermissionEffect
import vip.goldclaw.clawdesk.update.AppUpdater
import vip.goldclaw.clawdesk.update.LocalAppUpdater
import vip.goldclaw.clawdesk.voice.Dictation
import vip.goldclaw.clawdesk.voice.SoundFX
import vip.goldclaw.clawdesk.voice.VoicePlayer

/**
 * Number of frames the easing loop in Thread may keep chasing the bottom after the reveal stops.
 * At about 16.7 ms per frame this is roughly two thirds of a second, and the loop leaves earlier
 * on the first frame with nothing left to chase.
 */
private const val EASE_TAIL_FRAMES = 40

/**
 * All effects declared before the two early returns stay active while a call or a file preview
 * covers the screen. The back handler, drawer, live-page sheet and recording host are only
 * composed in the normal chat case.
 */
@Composable
fun ChatScreen(store: AppStore) {
    // Single-screen surface: side panels (conversation list / Mailbox / Brain / Settings)
    // open as a left drawer.
    val updater = LocalAppUpdater.current
    val drawerState = rememberPushDrawerState()
    // Hide the keyboard the moment the drawer opens.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on isOpen, so it runs again on every open and every close, but only the open
    // transition does work. Each opening refreshes conversations, identity, drawer badge counts
    // and the live-page cache, so the drawer shows fresh data every time.
    LaunchedEffect(drawerState.isOpen) {
        if (drawerState.isOpen) {
            keyboardController?.hide()
            store.refreshConversations()
            store.refreshIdentity()
            // Badges on the drawer's entries.
            store.refreshDrawerCounts()
            // Warm the live-page cache while the drawer opens.
            LivePageCenter.refresh(
                loggedIn =
                    vip.goldclaw.clawdesk.net.Api
                        .isLoggedIn(),
            )
        }
    }
    // Coroutine scope tied to ChatScreen's composition; drawer open and close are suspending
    // animations, so callbacks launch them here.
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Track app foreground state; on resume re-evaluate reduce-motion for the reveal.
    val context = LocalContext.current
    // The observer is removed when ChatScreen leaves the composition.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // Re-read on every resume, so a reduce-motion change made while the app
                        // was away applies as soon as the user returns.
                        store.reveal.enabled = !StreamRevealAccessibility.reduceMotion(context)
                        store.onAppForeground()
                    }
                    Lifecycle.Event.ON_STOP -> {
                        // Background is signalled on ON_STOP rather than ON_PAUSE, so a screen
                        // that is only partly covered still counts as foreground.
                        store.onAppBackground()
                    }
                    else -> {}
                }
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Drain the reveal buffer whenever a stream is live. Frame-synced via withFrameNanos.
    LaunchedEffect(store.reveal.running) {
        while (store.reveal.running) {
            // frameNanos / 1_000_000.0 gives milliseconds as a Double, so a frame at 16_666_667 ns
            // ticks with 16.67. The loop re-checks running every frame and ends once it turns
            // false; the effect key starts it again on the next true.
            withFrameNanos { frameNanos -> store.reveal.tick(frameNanos / 1_000_000.0) }
        }
    }
    // Live-page reconcile: every 5 minutes, refresh the live pages while the app is resumed.
    LaunchedEffect(Unit) {
        // The first reconcile happens 300_000 ms after the screen is composed, not at launch. The
        // loop only ends when ChatScreen leaves the composition and its coroutine is cancelled.
        delay(300_000L)
        while (true) {
            // A refresh is skipped when the app is not resumed, but the delay still runs, so
            // checks stay on the 5-minute beat.
            if (lifecycle.currentState.isAtLeast(
                    Lifecycle.State.RESUMED,
                )
            ) {
                LivePageCenter.refresh(
                    true,
                    vip.goldclaw.clawdesk.net.Api
                        .isLoggedIn(),
                )
            }
            delay(300_000L)
        }
    }
    // Follow live pages whenever the live-page refresh count changes.
    LaunchedEffect(LivePageCenter.refreshCount) {
        // Runs once on first composition and again whenever LivePageCenter.refreshCount changes.
        store.followLivePages()
    }
    // Ask for location permission.
    LocationPermissionEffect()
    // One-shot notification permission ask, driven by the streaming state.
    TaskNotificationPermissionEffect(store.streaming)

    // Held with remember, not saved state, so the call flag lives only as long as this
    // composition.
    var inCall by remember { mutableStateOf(false) }
    // Mirror the open call into the updater and the voice player.
    DisposableEffect(inCall) {
        // onDispose runs before the effect re-runs with a new key, so updater.inCall is cleared
        // and then set again to the new value on every change.
        updater.inCall = inCall
        VoicePlayer.callOpen = inCall
        onDispose { updater.inCall = false }
    }
    if (inCall) {
        // Full-screen so the call owns the window.
        VoiceCallScreen(store.agentName, store.conversationId) { sid ->
            inCall = false
            // The call screen hands back a session id; the flag is dropped first so the chat comes
            // back, then the store refreshes for that call.
            store.refreshAfterCall(sid)
        }
        return
    }
    // Full-screen file preview has priority over the live-page sheet.
    val preview = store.preview
    // Read into a local so the null check smart-casts for the call below.
    if (preview != null) {
        FilePreviewScreen(preview) { store.preview = null }
        return
    }
    // Live pages open in a sheet; opening a conversation from it returns to the Chat route.
    LivePageSheet(
        { cid ->
            store.route = vip.goldclaw.clawdesk.Route.Chat
            // Route is set before the conversation opens, so the chat surface is showing when the
            // async open completes.
            store.openConversationAsync(cid)
        },
        // A live-page file opens in the full-screen preview.
        { store.preview = it },
    )

    // Android back: close the open drawer first; otherwise, on any non-Chat route, return
    // to Chat. Disabled on Chat, so back dismisses the activity as usual.
    val backHandlerEnabled = drawerState.isOpen || store.route != vip.goldclaw.clawdesk.Route.Chat
    // drawerState.close() suspends, so it is launched; without the drawer check, back on a
    // non-Chat route would switch routes behind an open drawer.
    BackHandler(enabled = backHandlerEnabled) {
        if (drawerState.isOpen) {
            scope.launch { drawerState.close() }
        } else {
            store.route = vip.goldclaw.clawdesk.Route.Chat
        }
    }

    // Arguments in order: the drawer state, the drawer panel content, and the main content that
    // the drawer pushes aside.
    PushDrawer(
        drawerState,
        {
            // Side drawer panel.
            DrawerPanel(
                store,
                { id ->
                    scope.launch { drawerState.close() }
                    // Each drawer action closes the drawer at once but runs its navigation inside
                    // MailComposeState.leave, the same gate used by all three callbacks.
                    MailComposeState.leave {
                        store.route = vip.goldclaw.clawdesk.Route.Chat
                        store.openConversationAsync(id)
                    }
                },
                {
                    scope.launch { drawerState.close() }
                    MailComposeState.leave {
                        store.route = vip.goldclaw.clawdesk.Route.Chat
                        store.newConversation()
                    }
                },
                { r ->
                    scope.launch { drawerState.close() }
                    // Already on Mailbox with the mail compose panel open: leave it as is.
                    // Any other navigation goes through the unsaved-edits gate.
                    val alreadyOnRules =
                        r == vip.goldclaw.clawdesk.Route.Mailbox &&
                            store.route == vip.goldclaw.clawdesk.Route.Mailbox &&
                            MailComposeState.open
                    // When already on Mailbox with compose open, neither leave nor any reset runs,
                    // so picking Mailbox again leaves the compose panel as it is.
                    if (!alreadyOnRules) {
                        MailComposeState.leave {
                            // A fresh destination: clear the open folder and the Brain page.
                            store.openFolder(null)
                            store.brainPage = null
                            // Settings sub-pages are transient: pressing Settings lands on its root.
                            if (r == vip.goldclaw.clawdesk.Route.Settings) {
                                store.settingsPage = null
                            }
                            // The route changes last, after the folder, Brain page and Settings
                            // page are reset, so the new destination never draws with stale
                            // sub-state.
                            store.route = r
                        }
                    }
                },
            )
        },
        {
            // The open guard ignores taps while the drawer is closing or already open, so a tap
            // during the close animation does not start an open.
            Scaffold(
                topBar = {
                    ChatTopBar(
                        store,
                        onOpenDrawer = { if (!drawerState.isClosing && !drawerState.isOpen) scope.launch { drawerState.open() } },
                    )
                },
            ) { padding ->
                ChatScreenContent(store = store, padding = padding, onAudio = { inCall = true })
            }
        },
    )
    // Full-screen live recording view.
    LiveRecordingHost(store)
}

/**
 * The list has five item groups, in this order: an optional earlier-history row, messages, waiting
 * clarifications, queued sends, and a 1 dp bottom anchor. The bottom-follow logic depends on that
 * anchor staying the last item. Polling, drag tracking, the follow collector, the easing loop, the
 * return-to-follow delay and the keyboard snap all share listState, store.followBottom and the
 * dragging and easingGrowth holders.
 */
@Composable
internal fun Thread(store: AppStore, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Distance in px between the end of the bottom anchor item and the visible bottom edge;
    // Float.MAX_VALUE while the anchor is not laid out.
    fun distanceFromBottom(state: LazyListState): Float {
        val layoutInfo = state.layoutInfo
        // The anchor is looked up among visible items only, so any scroll that takes it off screen
        // reports Float.MAX_VALUE. Example: anchor offset 900, size 3, viewport end 1000, bottom
        // padding 30 gives 903 - 970 = -67, so the anchor sits 67 px above the padded bottom edge;
        // a positive result means it hangs below by that much.
        val anchor = layoutInfo.visibleItemsInfo.lastOrNull { it.key == "bottom-anchor" } ?: return Float.MAX_VALUE
        return (anchor.offset + anchor.size - (layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding)).toFloat()
    }
    suspend fun snapToBottom(state: LazyListState) {
        // Scrolls straight to the last index, the bottom anchor, with no animation; an empty list
        // is left alone.
        if (state.layoutInfo.totalItemsCount > 0) state.scrollToItem(state.layoutInfo.totalItemsCount - 1)
    }
    val conversationId = store.conversationId
    // Reset to 0 whenever the conversation changes. It is handed to the item composables, and any
    // change to its value restarts the clarification polling below.
    val sessionRefresh = remember(conversationId) { mutableIntStateOf(0) }
    // Captured again when the conversation or Prefs.sessionRevision changes; it may be null, and
    // the polling effect then does nothing.
    val session = remember(conversationId, Prefs.sessionRevision) { Api.captureFollowupSession() }
    // Uses the same keys as the session, so a conversation switch or a session change starts from
    // an empty list instead of showing another conversation's clarifications.
    val clarifications = remember(conversationId, Prefs.sessionRevision) { mutableStateOf<List<ClarificationItem>>(emptyList()) }
    // Poll pending clarifications every 9 s while the session and conversation stay current.
    LaunchedEffect(conversationId, session, sessionRefresh.intValue, store.streaming) {
        val activeConversation = conversationId ?: return@LaunchedEffect
        val activeSession = session ?: return@LaunchedEffect
        while (Api.isSessionCurrent(activeSession) && store.conversationId == activeConversation) {
            // A null result keeps the previous list; only a non-null result replaces it.
            val result = withContext(Dispatchers.IO) { loadClarifications(activeConversation, activeSession) }
            // Checked again after the IO call, because the user may have switched conversation or
            // the session may have changed while the request was in flight; a late result is
            // dropped.
            if (!Api.isSessionCurrent(activeSession) || store.conversationId != activeConversation) return@LaunchedEffect
            result?.let { clarifications.value = it }
            delay(9000)
        }
    }
    val density = LocalDensity.current
    // Follow thresholds in px. At density 2.75, 24 dp is 66 px and 36 dp is 99 px.
    val stickThresh = with(density) { 24.dp.toPx() }
    val catchUpThresh = with(density) { 36.dp.toPx() }
    // Manual scroll: track whether the user is actively dragging and when they last stopped.
    val dragging = remember { mutableStateOf(false) }
    // Holds 0 while a drag is in progress, and the wall-clock time of the last drag stop or cancel
    // otherwise.
    val lastDragEnd = remember { mutableLongStateOf(0L) }
    LaunchedEffect(listState) {
        // This collect suspends for as long as the effect lives, turning drag interactions into
        // the two holders above.
        listState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> { dragging.value = true; lastDragEnd.longValue = 0L }
                is DragInteraction.Stop, is DragInteraction.Cancel -> {
                    dragging.value = false; lastDragEnd.longValue = System.currentTimeMillis()
                }
            }
        }
    }
    // && binds tighter than ||, so this is true while dragging, or while a scroll is still moving
    // less than 1500 ms after a drag ended. Example: a fling still moving 800 ms after release
    // counts as touching, one at 1600 ms does not.
    val touching = dragging.value || listState.isScrollInProgress && System.currentTimeMillis() - lastDragEnd.longValue < 1500L
    val queuedRows = store.threadQueuedSends
    // Waiting clarifications whose task has no assistant message yet.
    val waitingClarifications = clarifications.value.filter { c -> c.status == "waiting" && store.messages.none { m -> m.role == "assistant" && m.taskId == c.taskId } }
    // Index of the bottom anchor item (waiting clarification rows are counted).
    val bottomKey = (if (store.canLoadEarlier) 1 else 0) + store.messages.size + waitingClarifications.size + queuedRows.size
    // Distances larger than this snap at once instead of easing; at density 2.75 it is 440 px.
    val easeDistance = with(density) { 160.dp.toPx() }
    // True while the easing loop is active. It is part of the follow collector's input, so the
    // collector can tell easing scrolls from user scrolls.
    val easingGrowth = remember { mutableStateOf(false) }
    // A drag away from the bottom stops following, coming back near it follows again, and a following
    // viewport left above the bottom anchor is pinned back to it.
    LaunchedEffect(listState) {
        // snapshotFlow emits whenever any of the five values changes; the nested Triple is only a
        // way to carry five values. The collector receives the list state, both thresholds and the
        // mutable holders, so it can both read and change the follow state.
        snapshotFlow { Triple(distanceFromBottom(listState), store.followBottom, Triple(dragging.value || listState.isScrollInProgress, store.reveal.running, easingGrowth.value)) }
            .collect(ScrollFollowCollector(listState, catchUpThresh, store, stickThresh, easeDistance, dragging, lastDragEnd, easingGrowth))
    }
    // While a reveal runs, ease the viewport toward the bottom once per frame; far distances snap.
    // Easing stops 40 idle frames after the reveal ends, or at once when there is nothing to chase.
    LaunchedEffect(listState) {
        while (true) {
            // Suspends until a reveal starts, then runs the per-frame loop for that reveal and its
            // tail.
            snapshotFlow { store.reveal.running }.first { it }
            easingGrowth.value = true
            var lastFrame = 0L
            var idleFrames = 0
            while (true) {
                val now = withFrameNanos { it }
                // The first frame has no previous timestamp, so it assumes 16.7 ms; later frames
                // use the real gap, with 1E06 ns per ms.
                val frameMs = if (lastFrame == 0L) 16.7 else (now - lastFrame) / 1E06
                lastFrame = now
                val running = store.reveal.running
                // Any running frame resets the idle count. After the reveal stops, the 41st idle
                // frame ends the loop even if distance remains.
                if (running) idleFrames = 0 else if (++idleFrames > EASE_TAIL_FRAMES) break
                if (store.followBottom && !dragging.value && !listState.isScrollInProgress) {
                    val d = distanceFromBottom(listState)
                    // Gaps of 0.5 px or less are treated as reached, and MAX_VALUE means the
                    // anchor is off screen, so neither case is eased.
                    if (d > 0.5f && d != Float.MAX_VALUE) {
                        if (d > easeDistance) snapToBottom(listState)
                        else listState.scrollBy((d * (1 - exp(-frameMs / 70.0))).toFloat().coerceIn(1f, d))
                        // continue skips the break below, so a reveal that has just stopped keeps
                        // easing while distance remains, within the tail limit.
                        continue
                    }
                }
                // Nothing to chase: a finished reveal ends at once, a running one waits for the
                // next frame.
                if (!running) break
            }
            // Cleared only after the inner loop exits, so the follow collector sees easing for the
            // whole reveal plus tail.
            easingGrowth.value = false
        }
    }
    // The user returns to bottom-follow when they scroll back to within the bottom tolerance.
    LaunchedEffect(dragging.value) { if (dragging.value) return@LaunchedEffect; delay(350); if (!dragging.value && !store.followBottom && distanceFromBottom(listState) <= stickThresh) store.followBottom = true }
    // Keyboard opens: follow the bottom and snap twice, once early and once after the IME settles.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // The first snap comes 60 ms after the keyboard appears, the second 360 ms later (420 ms in
    // all). The second is skipped if the user has dragged or follow was turned off in between.
    LaunchedEffect(imeVisible) {
        if (!imeVisible) return@LaunchedEffect
        store.followBottom = true
        delay(60)
        if (!dragging.value) snapToBottom(listState)
        delay(360)
        if (!dragging.value && store.followBottom) snapToBottom(listState)
    }
    // New messages or queued sends: scroll to the last item unless the user is touching the list.
    LaunchedEffect(store.messages.size + queuedRows.size) {
        // Keyed on the sum of both counts, so it runs when that total changes. The guard leaves
        // the list alone when follow is off, the user is touching it, or it has no items yet.
        if (!store.followBottom || touching || listState.layoutInfo.totalItemsCount <= 0) return@LaunchedEffect
        // Failures of the animated scroll are caught, so an interrupted animation ends the effect
        // quietly.
        runCatching { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1) }
    }
    // All effects above are already registered, so follow and polling state are in place when the
    // first message arrives; only the list and the sheet host are skipped.
    if (store.messages.isEmpty()) { Box(modifier.fillMaxSize()); return }
    // Provided to descendants through LocalChatSheetHost. Whatever ChatSheet is stored there is
    // drawn after the list, and its dismiss callback clears it.
    val sheetHost = remember { mutableStateOf<ChatSheet?>(null) }
    CompositionLocalProvider(
        LocalChatFontScale provides store.chatFontScale,
        LocalChatSheetHost provides sheetHost,
    ) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The 12 dp vertical padding is the afterContentPadding that distanceFromBottom
            // subtracts, so "at bottom" means the anchor touches the padded edge.
            LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(16.dp, 12.dp)) {
                if (store.canLoadEarlier) item(key = "earlier-history") { LoadEarlierItem(store) }
                // Keys are message ids, so per-item remembered state stays with its message when
                // earlier history is inserted above.
                itemsIndexed(store.messages, key = { _, m -> m.id }) { i, _ -> ChatMessageItem(i, store.messages, store, clarifications, session, sessionRefresh) }
                itemsIndexed(waitingClarifications, key = { _, q -> "clarification-${q.id}" }) { i, _ -> ClarificationListItem(i, waitingClarifications, session, sessionRefresh) }
                // Queued messages sit at the bottom, in send order. The first one not yet steered is next up.
                val firstIdle = queuedRows.indexOfFirst { it.state != "steered" }
                itemsIndexed(queuedRows, key = { _, q -> "queued-${q.id}" }) { i, _ -> QueuedSendItem(i, queuedRows, firstIdle, store) }
                // Must stay the last item: distanceFromBottom looks for this key, and snapToBottom
                // and the new-message scroll target the last index.
                item(key = "bottom-anchor") { Spacer(Modifier.fillMaxWidth().height(1.dp)) }
            }
            // Visible only while follow is off. Tapping turns follow on before scrolling, so the
            // effects keep the list pinned once it arrives.
            JumpToBottomButton(!store.followBottom, Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp)) {
                store.followBottom = true
                scope.launch { listState.animateScrollToItem(bottomKey) }
            }
        }
        // Drawn after the Box inside the same provider, so the sheet sits above the list and the
        // jump button.
        sheetHost.value?.let { ChatSheetContent(it) { sheetHost.value = null } }
    }
}

/**
 * Draws one queued outgoing message as a right-aligned bubble with a status line and optional
 * actions. The label comes from state unless statusOverride is given. Stop-and-send, keep-local
 * and verify buttons appear only when their callbacks are non-null, and busy disables keep-local,
 * verify and recall together. A steered row gets neither the dashed outline nor the recall button,
 * and a process snapshot, when present, is drawn below.
 */
@Composable
internal fun QueuedBubble(
    text: String,
    attachmentCount: Int,
    state: String,
    snapshot: Api.ProcessSnapshot?,
    statusOverride: String? = null,
    onStopAndSend: (() -> Unit)?,
    stopping: Boolean,
    busy: Boolean,
    onKeepLocal: (() -> Unit)?,
    onVerify: (() -> Unit)?,
    onRecall: () -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // A "steered" bubble is drawn without the dashed outline and has no recall button.
    val steered = state == "steered"
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(primary.copy(alpha = 0.14f))
                .drawBehind {
                    if (!steered) {
                        drawRoundRect(
                            color = primary.copy(alpha = 0.55f),
                            cornerRadius = CornerRadius(20.dp.toPx()),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                            ),
                        )
                    }
                },
        ) {
            Text(
                text.ifEmpty { "请看我发的文件" },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                fontSize = 17.sp * LocalChatFontScale.current,
            )
        }
        Row(
            modifier = Modifier.padding(end = 4.dp, top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any state not listed falls to the plain queued label, which names the attachment
            // count when it is above 0, for example 2 attachments. For retained_unknown the
            // wording depends on whether a verify action was supplied.
            val defaultLabel = when (state) {
                "held" -> "处理暂停，请撤回后重试"
                "retained" -> "未发送 · 已保存"
                "draft" -> "等待原任务编号"
                "dispatching" -> "正在准备处理"
                "submitting" -> "正在确认排队"
                "running" -> "正在处理"
                "rejected" -> "排队未成功，请撤回后重试"
                "conflict" -> "请求编号冲突，请联系客服确认"
                "failed" -> "处理未完成，请检查结果后重试"
                "completed_pending_cleanup" -> "任务已完成，本地清理待重试"
                "cancelled_pending_cleanup" -> "服务器已撤回，本地清理待重试"
                "retained_edit_backup" -> "本地备份已保存，撤回待确认"
                "restore_composer" -> "消息未发送，正在恢复输入"
                "retained_unknown" -> if (onVerify == null) {
                    "保存状态未知 · 请联系客服核对"
                } else {
                    "保存状态未知 · 本地已保留"
                }
                else -> if (attachmentCount > 0) "已排队 · 带 $attachmentCount 个附件"
                    else "已排队 · 下一轮处理"
            }
            Text(
                statusOverride ?: defaultLabel,
                color = onSurfaceVariant, fontSize = 12.sp,
            )
            // "停止上一条,立即发送" is offered only when the caller passes onStopAndSend.
            if (onStopAndSend != null) {
                // Disabled while stopping, and the label switches to an in-progress text in the
                // muted colour.
                TextButton(
                    onClick = onStopAndSend, enabled = !stopping,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (stopping) "正在停止…" else "停止上一条,立即发送",
                        color = if (stopping) onSurfaceVariant else primary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            if (onKeepLocal != null) {
                TextButton(
                    onClick = onKeepLocal, enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    // The label reflects the busy flag and the current state.
                    QueuedBubbleLabel(
                        busy = busy,
                        editState = state,
                        accent = primary,
                    )
                }
            }
            if (onVerify != null) {
                TextButton(
                    onClick = onVerify, enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (busy) "正在核对…" else "核对保存状态",
                        color = primary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            if (!steered) {
                // States in which recall stays disabled.
                val recallBusy = state == "dispatching" ||
                    state == "running" ||
                    state == "submitting" ||
                    state == "conflict" ||
                    state == "retained_edit_backup" ||
                    state == "retained_unknown"
                TextButton(
                    onClick = onRecall, enabled = !busy && !recallBusy,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    // The same onRecall runs for all three labels: an acknowledge text for failed,
                    // a retry-cleanup text for the two pending-cleanup states, recall otherwise.
                    Text(
                        if (state == "failed") "知道了"
                        else if (state == "cancelled_pending_cleanup" ||
                            state == "completed_pending_cleanup"
                        ) "重试清理" else "撤回",
                        color = primary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The timeline replays only while the queued send is running.
        snapshot?.let { ProcessTimeline(it, state == "running") }
    }
}

@Composable
private fun ProcessTimeline(
    snapshot: Api.ProcessSnapshot,
    replay: Boolean,
    completed: Boolean = false
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val rows = if (completed) {
            LiveReplyLayout.completedProcessRows(snapshot.items)
        } else {
            LiveReplyLayout.replayRows(snapshot.items, replay)
        }
        rows.forEachIndexed { index, row ->
            when (row) {
                is LiveReplyLayout.TextRow -> Text(
                    row.text,
                    color = muted,
                    fontSize = 14.sp
                )
                is LiveReplyLayout.ToolRunRow -> {
                    // Expansion state is tied to the row's position in the list
                    key(index) {
                        // Because it is remembered under key(index), a row that moves to another
                        // index takes the expansion state of whatever row was there before.
                        var expanded by remember { mutableStateOf(false) }
                        Row(
                            Modifier.clickable { expanded = !expanded },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                LiveReplyLayout.toolLine(row),
                                color = muted,
                                fontSize = 12.sp
                            )
                            Text(
                                if (expanded) "  收起" else "  详情",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 12.sp
                            )
                        }
                        if (expanded) {
                            Column(
                                Modifier.padding(start = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                for (event in row.events) {
                                    Text(
                                        LiveReplyLayout.toolLine(event),
                                        color = muted,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
                else -> Text(
                    LiveReplyLayout.toolLine(row),
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
        // Either flag alone is enough to show the incomplete-record notice.
        if (snapshot.truncated || !snapshot.orderComplete) {
            Text(
                "部分过程未保留完整",
                color = muted,
                fontSize = 12.sp
            )
        }
    }
}

private fun readTimelineFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeTimelineFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

// 正文行渲染为 markdown，工具行与 steer 行渲染为小号文本；
// 非进行中时，最后一个文本行先经 closeInline 处理。
@Composable
private fun LiveTextRows(
    text: String,
    steps: List<LiveToolMark>,
    color: Color,
    tailInflight: Boolean
) {
    // lastTextIndex is -1 when there are no text rows, and then no row gets closeInline.
    val liveBodyRows = LiveReplyLayout.rows(text, steps, tailInflight)
    val lastTextIndex = liveBodyRows.indexOfLast { it is LiveReplyLayout.TextRow }
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        liveBodyRows.forEachIndexed { index, row ->
            when (row) {
                is LiveReplyLayout.TextRow -> MarkdownText(
                    if (!tailInflight && index == lastTextIndex) RevealDisplay.closeInline(row.text) else row.text,
                    renderMarkdown = true
                )
                // SteerRow is matched by equality rather than a type check, and drawn at 70% of
                // the given colour's alpha.
                LiveReplyLayout.SteerRow -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                else -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color,
                    fontSize = 12.sp
                )
            }
        }
    }
}

// 实时区：按到达顺序排列正文气泡与工具行。
// 运行中时气泡不渲染 markdown，避免流式半截语法的解析抖动。
@Composable
private fun LiveOrderedReply(
    text: String,
    steps: List<LiveToolMark>,
    color: Color,
    tailInflight: Boolean = true
) {
    // Rows pass through liveBodyRows before drawing; if nothing is left, the composable emits
    // nothing, not even the 6 dp top padding.
    val rows = LiveReplyLayout.liveBodyRows(LiveReplyLayout.rows(text, steps, tailInflight))
    if (rows.isEmpty()) return
    val lastTextIndex = rows.indexOfLast { it is LiveReplyLayout.TextRow }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEachIndexed { index, row ->
            when (row) {
                is LiveReplyLayout.TextRow -> MarkdownText(
                    if (!tailInflight && index == lastTextIndex) RevealDisplay.closeInline(row.text) else row.text,
                    renderMarkdown = !tailInflight
                )
                LiveReplyLayout.SteerRow -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                else -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * User messages stack attachments, text and an input-usage caption on the right. Assistant
 * messages use the revealed prefix when a reveal is running. live is true while streaming or
 * revealing. Three branches follow: live with tool steps gives the ordered live reply; non-empty
 * text or a finished message gives full content with cards, actions and captions; a live message
 * with no text and no steps shows only the slow-turn and recovering hints.
 */
@Composable
fun Bubble(msg: ChatMsg, store: AppStore, awaitingAnswer: Boolean = false) {
    val isUser = msg.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (isUser) {
            Column(
                modifier = Modifier.padding(start = 40.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End
            ) {
                if (msg.attachments.isNotEmpty()) {
                    UserAttachments(msg.attachments) { store.preview = it }
                }
                if (msg.text.isNotEmpty()) {
                    UserTextBubble(msg.text)
                }
                msg.usage?.inputCaption?.let { UsageCaption(it, Modifier.padding(end = 4.dp)) }
            }
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Non-null while the reveal is still catching up. Passing shown == null as
                // tailInflight means a revealing message counts as not in flight: its rows render
                // as markdown and the last one is closed with closeInline.
                val shown = store.reveal.shown(msg)
                val live = msg.streaming || shown != null
                val text = shown ?: msg.text
                val muted = MaterialTheme.colorScheme.onSurfaceVariant
                val marks = if (shown != null) {
                    // Marks are cut to the revealed length, so a tool line never appears ahead of
                    // the text that precedes it.
                    LiveReplyLayout.visibleMarks(store.liveToolMarks, shown.length)
                } else {
                    store.liveToolMarks
                }
                val processSteps = store.toolSteps
                if (live) {
                    LiveProcessLine(store, msg)
                }
                if (live && processSteps.isNotEmpty()) {
                    LiveOrderedReply(text, marks, muted, shown == null)
                    if (store.recovering) RecoveringHint()
                } else if (text.isNotEmpty() || !live) {
                    if (awaitingAnswer) Text("等待你的回答", color = muted, fontSize = 12.sp)
                    // Live messages show no process card. Finished ones prefer their saved process
                    // rows; the step fallback only applies to the message that is identical (===)
                    // to the latest assistant message.
                    val cardRows = if (live) {
                        emptyList()
                    } else {
                        msg.process?.let { ProcessLine.cardRows(it.items, true)
                            .takeIf { rows -> rows.isNotEmpty() } }
                        // 无可用 process 时，仅最后一条助手消息用内存中的工具步骤补齐
                            ?: if (msg === store.messages.lastOrNull { it.role == "assistant" }) {
                                ProcessLine.cardRowsFromSteps(processSteps, true)
                            } else {
                                emptyList()
                            }
                    }
                    // A null title means no calls to summarise, so neither the header nor the card
                    // is drawn. The expanded state is keyed on msg.id, so it stays with its
                    // message.
                    ProcessLine.title(ProcessLine.calls(cardRows))?.let { title ->
                        var expanded by remember(msg.id) { mutableStateOf(false) }
                        val chev = if (expanded) "⌄" else "›"
                        // 折叠时只显标题，点开后显示过程卡
                        ProcessHeadRow(false, title, null, chev) { expanded = !expanded }
                        if (expanded) ProcessCard(cardRows, msg.id)
                        Spacer(Modifier.height(PROCESS_BODY_GAP))
                    }
                    // 音乐任务：正文含 [[music_task:<uuid>]] 时渲染任务卡
                    val taskId = Regex("\\[\\[music_task:([0-9a-f-]{36})\\]\\]")
                        .find(msg.text)?.groupValues?.get(1)
                    // A music task card replaces the whole text body, even while live.
                    if (taskId != null) {
                        MusicTaskCard(taskId)
                    } else if (live) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            // The text takes the remaining width, and the thinking dots sit
                            // aligned with its bottom line.
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart)
                            { LiveTextRows(text, marks, muted, shown == null) }
                            Spacer(Modifier.width(6.dp))
                            ThinkingDots(true)
                        }
                        if (store.recovering) RecoveringHint()
                    } else {
                        // A visible live page replaces both the summary card and the markdown
                        // body; the body composable receives the summary card itself.
                        val livePageRef = LivePageCenter.visible(msg.cards.livePage)
                        if (livePageRef != null) {
                            LivePageMessageBody(livePageRef, msg.serverId, msg.sentAt, msg.text, msg.cards.summaryCard) { store.preview = it }
                        } else {
                            // 汇报卡在正文之前
                            msg.cards.summaryCard?.let { card ->
                                SummaryCardView(card, Modifier.padding(bottom = if (msg.text.isBlank()) 0.dp else 12.dp))
                            }
                            // Intentionally empty: a message with a summary card and blank text
                            // shows the card alone.
                            if (msg.text.isBlank() && msg.cards.summaryCard != null) {
                                // 纯卡：无正文只出卡
                            } else {
                                MarkdownText(msg.text, sentAt = msg.sentAt, onPreview = { store.preview = it })
                            }
                        }
                    }
                    // 结构化操作卡
                    if (!live && msg.cards.pendingActions.isNotEmpty()) {
                        ActionCards(msg.cards.pendingActions) { store.preview = it }
                    }
                    // 已停止标签（有用时则附上）
                    if (!live && msg.stopped) {
                        // Example: with stoppedAfterMs set the label adds the formatted duration
                        // after a separator; without it only the stopped word is shown.
                        val label = msg.stoppedAfterMs?.let { "已停止 · 用时 ${ToolLabels.duration(it)}" } ?: "已停止"
                        Text(label, modifier = Modifier.padding(top = if (msg.text.isBlank()) 0.dp else 6.dp),
                            fontSize = 12.sp, color = muted)
                    }
                    // 音乐任务回复：正文中的文件标记渲染为附件
                    if (taskId != null) {
                        // Each marker yields a name and a file id, drawn as a tappable attachment
                        // that opens the preview.
                        extractFileMarkers(msg.text).forEach { (name, fileId) ->
                            ChatAttachment(name, fileId, msg.sentAt) { store.preview = it }
                        }
                    }
                    if (!live) {
                        msg.usage?.outputCaption?.let { caption ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top
                            ) { UsageCaption(caption) }
                        }
                        // 额度用完时显示购买按钮
                        if (isQuotaGuidance(msg.text)) {
                            QuotaPurchaseButton(msg.text)
                        }
                        // 有可复制文本才显示操作
                        if (store.replyPlainText(msg).isNotBlank()) MessageActions(msg, store)
                        // 朗读中断时提示重试
                        if (VoicePlayer.streamErrorKey == msg.id) {
                            Text("朗读中断，请点击重试",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                } else {
                    // The live, empty, stepless case. No slow-turn hint while a stop is in
                    // progress or when the turn has no start time.
                    if (!store.stopping) store.turnStartedAt?.let { SlowTurnHint(it) }
                    if (store.recovering) RecoveringHint()
                }
                if (!live) {
                    // The delivery receipt appears only after the message stops being live.
                    msg.deliveryReceipt?.let { receipt ->
                        Text(receipt.text, color = muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

private fun readText(state: MutableState<String>): String = state.value

private fun isDictating(state: MutableState<Boolean>): Boolean = state.value

private fun setDictating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

private fun setTranscribing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readMicError(state: MutableState<String?>): String? = state.value

private fun readHoldAction(state: MutableState<HoldAction>): HoldAction = state.value

private fun readDictationDraft(state: MutableState<String?>): String? = state.value

private fun readLivePartial(state: MutableState<String>): String = state.value

private fun readLevel(state: MutableFloatState): Float = state.floatValue

private fun readPulse(state: MutableFloatState): Float = state.floatValue

private fun isPressed(state: MutableState<Boolean>): Boolean = state.value

private fun setPressed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isHeld(state: MutableState<Boolean>): Boolean = state.value

private fun setHeld(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** 把听写与转写状态同步给语音播放和更新器:正在听写、正在转写或在录音转写时都算在录音。 */
private fun syncVoiceState(updater: AppUpdater, dictating: MutableState<Boolean>, recording: MutableState<Boolean>) {
    VoicePlayer.dictating = isDictating(dictating)
    // LiveRecorder.isActive is part of the check, so a running live recording keeps
    // updater.recording true even with no dictation or transcription.
    updater.recording = (isDictating(dictating) || isRecording(recording) || LiveRecorder.isActive)
}

private fun readFollowupSession(state: MutableState<Api.FollowupSession?>): Api.FollowupSession? = state.value

private fun setFollowupSession(state: MutableState<Api.FollowupSession?>, value: Api.FollowupSession?) { state.value = value }

private fun setMicError(state: MutableState<String?>, value: String?) { state.value = value }

private fun setCounter(state: MutableIntState, value: Int) { state.intValue = value }

private fun setLivePartial(state: MutableState<String>, value: String) { state.value = value }

private fun setHoldAction(state: MutableState<HoldAction>, value: HoldAction) { state.value = value }

private fun setDictationDraft(state: MutableState<String?>, value: String?) { state.value = value }

// ---------- 按住说话 ----------

/** 按下:拿会话、开始听。 */
internal fun startHold(
    hasPermission: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    dictation: Dictation,
    haptic: HapticFeedback,
    updater: AppUpdater,
    micError: MutableState<String?>,
    followupSession: MutableState<Api.FollowupSession?>,
    counter: MutableIntState,
    livePartial: MutableState<String>,
    holdAction: MutableState<HoldAction>,
    dictating: MutableState<Boolean>,
): Boolean {
    // The previous error is cleared first, so a failed press shows only its own reason.
    setMicError(micError, null)
    // While a live recording runs, hold-to-talk is refused with a message and nothing else
    // changes.
    if (LiveRecorder.isActive) {
        setMicError(micError, "正在录音转写,结束后才能按住说话")
        return false
    }
    if (!hasPermission.value) {
        // 没有录音权限就先申请
        launcher.launch(Manifest.permission.RECORD_AUDIO)
        return false
    }
    // No session means no start and no error text.
    val session = Api.captureFollowupSession() ?: return false
    if (!dictation.start(session)) {
        setMicError(micError, "麦克风打不开,可能被别的应用占着")
        return false
    }
    // The session is stored only after the microphone opened, so endHold never sees a session for
    // a failed start.
    setFollowupSession(followupSession, session)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    VoicePlayer.dictating = true
    // Playback stops, the counter and live partial are cleared, and the action resets to Send, so
    // each hold starts fresh. The dictating flag is set last, after all other setup.
    updater.recording = (true)
    VoicePlayer.stop()
    setCounter(counter, 0)
    setLivePartial(livePartial, "")
    setHoldAction(holdAction, HoldAction.Send)
    MusicPlaybackService.pause() // 说话时暂停音乐
    setDictating(dictating, true)
    return true
}

/** 松手:按选中的动作处理,取消就丢弃,否则停麦并转写。 */
internal fun endHold(
    dictation: Dictation,
    scope: CoroutineScope,
    dictating: MutableState<Boolean>,
    livePartial: MutableState<String>,
    followupSession: MutableState<Api.FollowupSession?>,
    transcribing: MutableState<Boolean>,
    store: AppStore,
    micError: MutableState<String?>,
    dictationDraft: MutableState<String?>,
    action: HoldAction,
) {
    // dictating is cleared before any other work, so a second end for the same hold returns here.
    if (!isDictating(dictating)) return // 防重复
    setDictating(dictating, false)
    if (action == HoldAction.Cancel) {
        // Cancel discards the audio with no transcription and plays the cancel sound.
        dictation.cancel()
        setLivePartial(livePartial, "")
        SoundFX.cancel()
        return
    }
    val wav = dictation.stopAndTake()
    // No audio to take: the dictation is cancelled and the partial cleared, with no error shown.
    if (wav == null) {
        dictation.cancel()
        setLivePartial(livePartial, "")
        return
    }
    // Without a stored session the hold ends here; the transcribing flag has not been set yet, so
    // it is not left on.
    val session = readFollowupSession(followupSession) ?: return
    setTranscribing(transcribing, true)
    scope.launch {
        // endHoldTranscription runs on the IO dispatcher and gives back a Result, handled by
        // onSuccess and onFailure below.
        val result = withContext(Dispatchers.IO) { endHoldTranscription(dictation, wav, session) }
        // Both flags are cleared before the session check, so a dropped result still leaves the UI
        // out of its transcribing state.
        setTranscribing(transcribing, false)
        setLivePartial(livePartial, "")
        if (!Api.isSessionCurrent(session)) return@launch // 会话已不是当前的就丢弃结果
        result.onSuccess { text ->
            val trimmed = text.trim()
            if (trimmed.isEmpty()) {
                setMicError(micError, "没听清,再说一遍")
            } else {
                setMicError(micError, null)
                // Evaluated left to right: Edit, a streaming turn, or a send that returns false
                // all keep the text in the dictation draft instead of sending; send is only
                // attempted when neither of the first two holds.
                if (action == HoldAction.Edit || store.streaming || !store.send(trimmed, fromVoice = true)) {
                    setDictationDraft(dictationDraft, trimmed)
                }
            }
        }.onFailure {
            // An ApiError's own message is shown; any other failure gets the generic
            // recognition-failed text.
            setMicError(micError, (it as? ApiError)?.message ?: "识别失败")
        }
    }
}

/** 拼接听写结果:相邻两字都是字母或数字且至少一个是 ASCII 时,中间加空格。 */
fun appendDictation(draft: String, text: String): String {
    val base = draft.trim()
    // An empty or whitespace-only draft returns text unchanged, without trimming it.
    if (base.isEmpty()) return text
    // Examples: "hello" + "world" gives "hello world"; two CJK words join with no space because
    // neither character is below 0x80; a CJK word followed by "2" gets a space because the digit
    // is ASCII.
    val needsSpace =
        Character.isLetterOrDigit(base.last()) && Character.isLetterOrDigit(text.first()) &&
            (base.last().code < 0x80 || text.first().code < 0x80) // 纯中文连写不插空格
    return base + (if (needsSpace) " " else "") + text
}

/** 「已用 x 秒」:太短的回合不显示计时。 */
fun turnElapsedLabel(elapsedMs: Long): String? {
    // Integer division drops the fraction: 11_999 ms is 11 s and returns null. 75_000 ms gives 1
    // minute and 15 seconds, and 65_000 ms pads the seconds to 05.
    val sec = (elapsedMs / 1000).toInt()
    if (sec < 12) return null
    return if (sec < 60) "已用 ${sec} 秒" else "已用 ${sec / 60} 分 ${"%02d".format(sec % 60)} 秒"
}

/** 回合耗时较长时的提示文字。 */
fun slowTurnHintText(elapsedMs: Long): String? = when {
    // Checked from the longer threshold down, so anything at 40 s or more gets the longer message
    // and 12 s up to 40 s gets the short one.
    elapsedMs >= 40_000L -> "用时比较长,做完会自动出现在这里,可以先去忙别的"
    elapsedMs >= 12_000L -> "还在处理…"
    else -> null
}

@Composable
private fun RecoveringHint() {
    Text(
        text = "连接断了一下,它还在后台继续做,正在等结果…",
        modifier = Modifier.padding(top = 4.dp),
        fontSize = 12.5.sp,
        color=MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun SlowTurnHint(runningStartedAtMs: Long) {
    // Starts at the composition time, so the first frame already has a usable elapsed value.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock once a second so the elapsed time in the hint keeps moving.
    LaunchedEffect(runningStartedAtMs) {
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(1000)
        }
    }
    // The ticking effect is launched before this return, so the clock keeps running and the hint
    // appears by itself once 12 s have passed.
    val text = slowTurnHintText(nowMs - runningStartedAtMs) ?: return
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp
    )
}

/**
 * Holds the typed draft locally and a set of voice state holders remembered for this composable's
 * lifetime. The holders are passed as State objects to holdGesture and syncVoiceState and read
 * through delegated vars here, so both views share the same values. The row holds a voice/keyboard
 * toggle, either the hold-to-talk pill or the text field, a plus menu, and one trailing button
 * chosen from streaming state and whether there is input.
 */
@Composable
fun Composer(store: AppStore, onCall: () -> Unit) {
    // 草稿是本地状态，每次按键只重组 Composer
    var draft by remember { mutableStateOf("") }
    // 合并请求：取走待合并的正文，并入当前草稿
    LaunchedEffect(store.composerMergeRequest) {
        // Keyed on the request value; takeComposerMergeRequest returning null leaves the draft
        // untouched.
        val src = store.takeComposerMergeRequest() ?: return@LaunchedEffect
        draft = QueueCards.mergeIntoDraft(src, draft)
    }
    // 被退回的消息恢复进编辑器：与当前草稿合并，不覆盖
    val restoreEntry = store.queuedSends.firstOrNull {
        it.state == "restore_composer" && it.conversationId == store.conversationId
    }
    LaunchedEffect(restoreEntry?.id, store.conversationId) {
        val entry = restoreEntry ?: return@LaunchedEffect
        // The entry is taken from the store before merging, and a null result stops the effect.
        val rejected = store.takeRejectedComposer(entry.id) ?: return@LaunchedEffect
        draft = FollowupSafety.mergeRestoredText(rejected.text, draft)
        // 被退回消息的附件恢复进 pending，已在 pending 里的不重复添加
        val existingFileIds = store.pending.mapNotNull { it.fileId }
        FollowupSafety.missingAttachments(
            existingFileIds,
            rejected.files,
        ) { it.id }.forEach { f ->
            store.pending.add(
                PendingAttachment(
                    name = f.name,
                    mime = if (MsgAttachment.isImage(f.name, null)) "image/jpeg" else "application/octet-stream",
                    fileId = f.id,
                )
            )
        }
    }
    // 语音输入：按住说话
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dictation = remember {
        // 设置了调试用 wav 时，用它代替麦克风输入
        Dictation().apply {
            // With the debug path set, the recorder reads that file instead of the microphone.
            Prefs.debugInjectWav?.let { injectWav = File(it) }
        }
    }
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    val transcribingState = remember { mutableStateOf(false) }
    var transcribing by transcribingState
    val liveUpdater = LocalAppUpdater.current
    val recSecondsState = remember { mutableIntStateOf(0) }
    var recSeconds by recSecondsState
    val micErrorState = remember { mutableStateOf<String?>(null) }
    var micError by micErrorState
    val holdActionState = remember { mutableStateOf(HoldAction.Send) }
    var holdAction by holdActionState
    // True while the current hold is aimed at cancel; it drives the red dot, label and border
    // below.
    val cancelArmed = holdAction == HoldAction.Cancel
    // 语音识别结果：可编辑后单独发送
    val dictationDraftState = remember { mutableStateOf<String?>(null) }
    var dictationDraft by dictationDraftState
    // 实时转写：录音过程中流式识别出的增量文本
    val livePartialState = remember { mutableStateOf("") }
    var livePartial by livePartialState
    LaunchedEffect(Unit) {
        // Set once; each partial result writes into livePartialState, which the overlay reads.
        dictation.onPartial = { t -> livePartial = t }
    }
    // Kept to the last 32 samples; at one sample per 60 ms that is about 1.9 s of level history
    // for the overlay.
    val levels = remember { mutableStateListOf<Float>() }

    val density = LocalDensity.current
    val thresholdPx = with(density) { 36.dp.toPx() }
    val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    // 语音胶囊在窗口里的 X，以及它顶边在屏幕上的 Y（浮层据此定位）
    val boxWindowXState = remember { mutableFloatStateOf(0f) }
    var boxWindowX by boxWindowXState
    var pillTopOnScreen by remember { mutableFloatStateOf(0f) }
    val rootView = LocalView.current
    // Recomputed on every composition: the root view's screen Y plus the status-bar inset, the
    // same screen reference used for pillTopOnScreen.
    val statusBarTopPx = run {
        val loc = IntArray(2); rootView.rootView.getLocationOnScreen(loc)
        loc[1].toFloat() + WindowInsets.statusBars.getTop(density)
    }

    // 语音/键盘模式：true=按住说话，false=打字
    var voiceMode by remember { mutableStateOf(false) }
    // 从语音切回键盘时置 true，输入框出现后聚焦并弹出键盘
    var wantFocus by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val haptic = LocalHapticFeedback.current
    // Checked once when first composed; after that only the permission launcher's result updates
    // it.
    val micGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micGranted.value = granted
        if (!granted) micError = "没有麦克风权限,去系统设置里开一下"
    }
    val session = remember { mutableStateOf<Api.FollowupSession?>(null) }
    LaunchedEffect(recording) {
        // Leaving recording clears the level history, so the next hold starts with an empty meter.
        if (!recording) { levels.clear(); return@LaunchedEffect }
        while (recording) {
            recSeconds = dictation.seconds()
            levels.add(dictation.level)
            if (levels.size > 32) levels.removeAt(0)
            // Once the dictation reports 240 s the loop stops sampling, so the seconds counter and
            // levels freeze from then on.
            if (recSeconds >= 240) break
            delay(60)
        }
    }
    // 离开页面时停止录音并清掉全局录音状态
    DisposableEffect(Unit) {
        // SideEffect will not run again after disposal, so the dictating and recording flags are
        // reset here.
        DictationDisposable(dictation, liveUpdater)
    }
    // 每次组合把录音/转写状态同步给 AppUpdater
    SideEffect {
        // SideEffect runs after every successful composition, so the voice player and the updater
        // always see the latest flags: a hold that ended clears dictating.
        syncVoiceState(liveUpdater, recordingState, transcribingState)
    }

    val launchers = rememberAttachmentLaunchers(store)

    // hasInput decides which trailing button is shown; canSend only enables or disables the send
    // button.
    val canSend = AttachmentRules.canSend(draft, store.pending)
    val hasInput = AttachmentRules.hasContent(draft, store.pending)

    // 录音时（含退场动画）显示按住说话浮层
    val overlayState = remember { MutableTransitionState(false) }
    // MutableTransitionState keeps currentState true until the exit animation finishes, so the
    // overlay stays composed through its fade-out.
    overlayState.targetState = recording
    if (overlayState.currentState || overlayState.targetState) {
        HoldToTalkOverlay(overlayState, livePartial, levels, holdAction, recSeconds, pillTopOnScreen, statusBarTopPx)
    }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxWidth().animateContentSize().padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 10.dp)) {
            RecordingStatusBar()
            if (store.pending.isNotEmpty()) {
                // A snapshot copy of the pending list is passed, and removal goes through the
                // store.
                AttachmentChipsRow(store.pending.toList()) { store.removeAttachment(it) }
                Spacer(Modifier.height(4.dp))
            }
            store.uploadError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
            }
            micError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
            }
            // 语音识别结果：可编辑后单独发送
            dictationDraft?.let { text ->
                val fieldFocus = remember { FocusRequester() }
                Column(
                    Modifier.fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    ClawTextField(
                        text,
                        { dictationDraft = it },
                        Modifier.fillMaxWidth().focusRequester(fieldFocus),
                        maxLines = 6,
                        shape = RoundedCornerShape(14.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { dictationDraft = null; keyboardController?.hide() }) {
                            Text("取消")
                        }
                        Spacer(Modifier.weight(1f))
                        ClawButton(
                            onClick = {
                                val toSend = dictationDraft.orEmpty().trim()
                                if (toSend.isNotEmpty() && store.send(toSend, fromVoice = true)) {
                                    dictationDraft = null
                                    keyboardController?.hide()
                                }
                            },
                            enabled = !text.isBlank(),
                        ) {
                            Text("发送")
                        }
                    }
                }
                // Runs each time the panel enters the composition: after 80 ms it focuses the
                // field and shows the keyboard. A focus failure is caught.
                LaunchedEffect(Unit) {
                    delay(80)
                    runCatching { fieldFocus.requestFocus() }
                    keyboardController?.show()
                }
            }
            // Fixed 20 dp height, so the row below does not move when the recording status appears
            // or goes away.
            Row(Modifier.fillMaxWidth().height(20.dp).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (recording) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (cancelArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary))
                    Spacer(Modifier.width(8.dp))
                    Text(if (cancelArmed) "松手 取消" else "正在听 · ${recSeconds}″", color = if (cancelArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The mode toggle is disabled while recording or transcribing, so the pill cannot
                // vanish under an active hold.
                Box(Modifier.size(40.dp).clip(CircleShape).border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape).clickable(enabled = !recording && !transcribing) {
                    voiceMode = !voiceMode
                    if (voiceMode) keyboardController?.hide()
                    else wantFocus = true  // 切回键盘：等输入框出现后聚焦并弹出键盘
                }, contentAlignment = Alignment.Center) {
                    Icon(
                        if (voiceMode) Icons.Default.Keyboard else Icons.Default.Mic,
                        contentDescription = if (voiceMode) "切回打字" else "语音输入",
                        modifier = Modifier.size(20.dp),
                    )
                }

                if (voiceMode) {
                    val dark = LocalAppDark.current
                    val pillShape = RoundedCornerShape(23.dp)
                    // Four fills cover dark or light theme, each idle or recording.
                    val pillColor = when {
                        dark && recording -> Color(0xFF212121)
                        dark -> Color(0xFF383838)
                        recording -> Color(0xFFE6E6E6)
                        else -> Color.White
                    }
                    val borderBrush = if (cancelArmed) {
                        SolidColor(MaterialTheme.colorScheme.error)
                    } else {
                        Brush.verticalGradient(
                            if (recording) listOf(
                                Color.White.copy(alpha = if (dark) 0.1f else 0.35f),
                                Color.Black.copy(alpha = 0.06f),
                            ) else listOf(
                                Color.White.copy(alpha = if (dark) 0.3f else 0.95f),
                                Color.Black.copy(alpha = if (dark) 0.3f else 0.08f),
                            )
                        )
                    }
                    Box(
                        Modifier.weight(1f).height(46.dp)
                            .shadow(if (!dark && !recording) 3.dp else 0.dp, pillShape)
                            .clip(pillShape)
                            .background(pillColor)
                            .border(1.dp, borderBrush, pillShape)
                            .onGloballyPositioned {
                                // Window X feeds the gesture through boxWindowXState. The root
                                // view's screen Y plus the window Y gives the pill's top on
                                // screen, which the overlay uses for placement.
                                boxWindowX = it.positionInWindow().x
                                val loc = IntArray(2)
                                rootView.rootView.getLocationOnScreen(loc)
                                pillTopOnScreen = loc[1] + it.positionInWindow().y
                            }
                            .pointerInput(transcribing) {
                                holdGesture(
                                    thresholdPx, screenWidthPx, haptic, micGranted, micPermLauncher, dictation, liveUpdater,
                                    micErrorState, session, recSecondsState, livePartialState, holdActionState, recordingState,
                                    boxWindowXState, scope, transcribingState, store, dictationDraftState,
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Priority order: transcribing, then recording (labelled by the selected
                        // action), then a streaming turn, then idle.
                        val label = when {
                            transcribing -> "正在识别…"
                            recording -> when (holdAction) { HoldAction.Cancel -> "松手 取消"; HoldAction.Edit -> "松手 编辑"; else -> "松手 发送" }
                            store.streaming -> "按住 说话 · 回完再发"
                            else -> "按住 说话"
                        }
                        Text(
                            label,
                            color = if (cancelArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                } else {
                    ComposerField(
                        draft,
                        { draft = it },
                        if (store.route == Route.Chat) "询问" + store.agentName else "在这儿也能直接说话…",
                        focusRequester,
                        Modifier.weight(1f),
                    )
                    // Runs each time the text field enters the composition, such as after leaving
                    // voice mode. It consumes wantFocus once and then focuses the field and shows
                    // the keyboard.
                    LaunchedEffect(Unit) {
                        if (wantFocus) {
                            wantFocus = false
                            runCatching { focusRequester.requestFocus() }
                            keyboardController?.show()
                        }
                    }
                }

                // The plus menu shares the toggle's rule: disabled while recording or
                // transcribing.
                val plusEnabled = !recording && !transcribing
                // A null callback is passed when the recording entry should not show.
                val onRecording: (() -> Unit)? = if (recordingEntryVisible(store)) {
                    {
                        keyboardController?.hide()
                        onRecordingMenu()
                    }
                } else null
                val recorderActive = LiveRecorder.isActive
                ComposerPlusMenu(
                    plusEnabled,
                    launchers,
                    {
                        keyboardController?.hide()
                        store.route = Route.Music
                    },
                    {
                        // The prompt prefix replaces the current draft. In voice mode the field is
                        // not composed yet, so focus is deferred through wantFocus; otherwise it
                        // is requested at once.
                        draft = "帮我画一张图:"
                        if (voiceMode) {
                            voiceMode = false
                            wantFocus = true
                        } else {
                            runCatching { focusRequester.requestFocus() }
                            keyboardController?.show()
                        }
                    },
                    onRecording,
                    recorderActive,
                )
                // With no input, a streaming turn shows the stop button and an idle one the call
                // button. The call button is disabled during recording, transcription or a live
                // recording. Any input shows send, and the draft is cleared only when send returns
                // true.
                if (store.streaming && !hasInput) {
                    StopRoundButton(store.stopping) { store.stopCurrentTurn() }
                } else if (!hasInput) {
                    AccentRoundButton(
                        CallIcon,
                        "和" + store.agentName + "语音通话",
                        !recording && !transcribing && !LiveRecorder.isActive,
                        callButtonGreen(),
                        Color.White,
                        onCall,
                    )
                } else {
                    AccentRoundButton(SendIcon, "发送", canSend, onClick = {
                        if (store.send(draft)) draft = ""
                    })
                }
            }
        }
    }
}
