package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.location.LocationPermissionEffect
import vip.goldclaw.clawdesk.task.TaskNotificationPermissionEffect
import vip.goldclaw.clawdesk.update.LocalAppUpdater
import vip.goldclaw.clawdesk.voice.VoicePlayer

private const val EASE_TAIL_FRAMES = 40

@Composable
fun ChatScreen(store: AppStore) {
    // Single-screen surface: side panels (conversation list / Mailbox / Brain / Settings)
    // open as a left drawer.
    val updater = LocalAppUpdater.current
    val drawerState = rememberPushDrawerState()
    // Hide the keyboard the moment the drawer opens.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on isOpen, so this runs on every open. On close it runs again and does nothing.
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
                        // Re-read on every resume, because the system motion setting can change
                        // while the app is in the background.
                        store.reveal.enabled = !StreamRevealAccessibility.reduceMotion(context)
                        store.onAppForeground()
                    }
                    Lifecycle.Event.ON_STOP -> {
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
            // Converts to milliseconds for tick, e.g. 16_666_667 ns becomes 16.666667 ms. The loop
            // checks running again after every frame and stops as soon as it turns false.
            withFrameNanos { frameNanos -> store.reveal.tick(frameNanos / 1_000_000.0) }
        }
    }
    // Live-page reconcile: every 5 minutes, refresh the live pages while the app is resumed.
    LaunchedEffect(Unit) {
        // 300_000 ms is 5 minutes, so the first refresh comes 5 minutes after entering
        // composition. Earlier data comes from the drawer-open refresh.
        delay(300_000L)
        while (true) {
            // While not resumed the refresh is skipped but the loop keeps going. It ends only when
            // the effect leaves composition.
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
        // Also runs once on first composition, before any refresh has happened.
        store.followLivePages()
    }
    // Ask for location permission.
    LocationPermissionEffect()
    // One-shot notification permission ask, driven by the streaming state.
    TaskNotificationPermissionEffect(store.streaming)

    var inCall by remember { mutableStateOf(false) }
    // Mirror the open call into the updater and the voice player.
    DisposableEffect(inCall) {
        updater.inCall = inCall
        VoicePlayer.setCallOpen(inCall)
        // Runs before the effect restarts and when the screen leaves composition, so a toggle
        // passes through false and the updater is never left marked as in a call.
        onDispose { updater.inCall = false }
    }
    if (inCall) {
        // Full-screen so the call owns the window.
        VoiceCallScreen(store.agentName, store.conversationId) { sid ->
            inCall = false
            store.refreshAfterCall(sid)
        }
        // The early return skips the drawer, back handler and live-page sheet while in a call.
        // Remembered state above stays in place, so the drawer keeps its state when the call ends.
        return
    }
    // Full-screen file preview has priority over the live-page sheet.
    val preview = store.preview
    if (preview != null) {
        // Clearing preview makes the next composition fall through to the sheet and drawer.
        FilePreviewScreen(preview) { store.preview = null }
        return
    }
    // Live pages open in a sheet; opening a conversation from it returns to the Chat route.
    LivePageSheet(
        { cid ->
            store.route = vip.goldclaw.clawdesk.Route.Chat
            store.openConversationAsync(cid)
        },
        // A live-page file opens in the full-screen preview.
        { store.preview = it },
    )

    // Android back: close the open drawer first; otherwise, on any non-Chat route, return
    // to Chat. Disabled on Chat, so back dismisses the activity as usual.
    val backHandlerEnabled = drawerState.isOpen || store.route != vip.goldclaw.clawdesk.Route.Chat
    // Enabled only when there is something to undo. On Chat with the drawer closed, back goes to
    // the system.
    BackHandler(enabled = backHandlerEnabled) {
        if (drawerState.isOpen) {
            // close() suspends for the animation, so it runs in the remembered scope instead of
            // the callback.
            scope.launch { drawerState.close() }
        } else {
            store.route = vip.goldclaw.clawdesk.Route.Chat
        }
    }

    PushDrawer(
        drawerState,
        {
            // Side drawer panel.
            DrawerPanel(
                store,
                { id ->
                    scope.launch { drawerState.close() }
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
                    if (!alreadyOnRules) {
                        MailComposeState.leave {
                            // A fresh destination: clear the open folder and the Brain page.
                            store.openFolder(null)
                            store.brainPage = null
                            // Settings sub-pages are transient: pressing Settings lands on its root.
                            if (r == vip.goldclaw.clawdesk.Route.Settings) {
                                // Only Settings resets its sub-page. Other routes keep their own
                                // sub-state apart from folder and Brain page.
                                store.settingsPage = null
                            }
                            store.route = r
                        }
                    }
                },
            )
        },
        {
            Scaffold(
                topBar = {
                    TopBar(
                        store,
                        onMenu = { scope.launch { drawerState.open() } },
                        menuEnabled = !drawerState.isClosing && !drawerState.isOpen,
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
