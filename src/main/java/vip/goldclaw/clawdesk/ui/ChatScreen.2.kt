package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ClarificationItem

@Composable
private fun Thread(store: AppStore, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Distance in px between the end of the bottom anchor item and the visible bottom edge;
    // Float.MAX_VALUE while the anchor is not laid out.
    fun distanceFromBottom(state: LazyListState): Float {
        val layoutInfo = state.layoutInfo
        val anchor = layoutInfo.visibleItemsInfo.lastOrNull { it.key == "bottom-anchor" } ?: return Float.MAX_VALUE
        // A positive value means the anchor ends below the visible bottom edge. The bottom content
        // padding is excluded.
        return (anchor.offset + anchor.size - (layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding)).toFloat()
    }
    suspend fun snapToBottom(state: LazyListState) {
        // The last item is the bottom anchor. Nothing happens on an empty list.
        if (state.layoutInfo.totalItemsCount > 0) state.scrollToItem(state.layoutInfo.totalItemsCount - 1)
    }
    val conversationId = store.conversationId
    // Rows bump this counter to restart the clarification polling at once.
    val sessionRefresh = remember(conversationId) { mutableIntStateOf(0) }
    // A new conversation or session revision captures a new session and starts with an empty
    // clarification list.
    val session = remember(conversationId, Prefs.sessionRevision) { Api.captureFollowupSession() }
    val clarifications = remember(conversationId, Prefs.sessionRevision) { mutableStateOf<List<ClarificationItem>>(emptyList()) }
    // Poll pending clarifications every 9 s while the session and conversation stay current.
    LaunchedEffect(conversationId, session, sessionRefresh.intValue, store.streaming) {
        val activeConversation = conversationId ?: return@LaunchedEffect
        val activeSession = session ?: return@LaunchedEffect
        while (Api.isSessionCurrent(activeSession) && store.conversationId == activeConversation) {
            val result = withContext(Dispatchers.IO) { Api.codexClarifications(activeConversation, sessionGeneration = activeSession).getOrNull() }
            // Checked again after the IO call, so a result for an old session or conversation is
            // dropped.
            if (!Api.isSessionCurrent(activeSession) || store.conversationId != activeConversation) return@LaunchedEffect
            // A failed fetch keeps the previous list.
            result?.let { clarifications.value = it }
            delay(9000)
        }
    }
    val density = LocalDensity.current
    val stickThresh = with(density) { 24.dp.toPx() }
    val catchUpThresh = with(density) { 36.dp.toPx() }
    // Manual scroll: track whether the user is actively dragging and when they last stopped.
    val dragging = remember { mutableStateOf(false) }
    val lastDragEnd = remember { mutableLongStateOf(0L) }
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> { dragging.value = true; lastDragEnd.longValue = 0L }
                is DragInteraction.Stop, is DragInteraction.Cancel -> {
                    dragging.value = false; lastDragEnd.longValue = System.currentTimeMillis()
                }
            }
        }
    }
    // A fling counts as touching only within 1.5 s of a drag ending. Programmatic scrolls with no
    // recent drag do not count.
    val touching = dragging.value || listState.isScrollInProgress && System.currentTimeMillis() - lastDragEnd.longValue < 1500L
    val queuedRows = store.threadQueuedSends
    // Index of the bottom anchor item (clarification rows are not counted).
    val bottomKey = (if (store.canLoadEarlier) 1 else 0) + store.messages.size + queuedRows.size
    val easeDistance = with(density) { 160.dp.toPx() }
    val easingGrowth = remember { mutableStateOf(false) }
    // Shortly after a drag ends, pull a following viewport back to the bottom anchor.
    LaunchedEffect(listState) {
        snapshotFlow { Triple(distanceFromBottom(listState), store.followBottom, Triple(dragging.value || listState.isScrollInProgress, store.reveal.running, easingGrowth.value)) }.collect { (distance, following, state) ->
            val (userInteracting, revealRunning, growthEasing) = state
            // Gives way to the user and to the reveal easing loop.
            if (!following || userInteracting || revealRunning || growthEasing) return@collect
            // This is the time since the last drag ended. A drag start resets lastDragEnd to 0,
            // which makes this huge, so nothing is done until the drag stops.
            val frameMs = System.currentTimeMillis() - lastDragEnd.longValue
            if (frameMs in 0..3000L) {
                if (distance == Float.MAX_VALUE) return@collect
                if (distance > catchUpThresh) {
                    snapToBottom(listState)
                } else {
                    // Each emission moves about 21% of the gap: (1000/60)/70 is about 0.238, and 1
                    // - exp(-0.238) is about 0.21, so a 30 px gap scrolls about 6.4 px.
                    listState.scrollBy((distance * (1 - exp(-(1000.0 / 60) / 70.0))).toFloat())
                }
            }
        }
    }
    // While a reveal runs, ease the viewport toward the bottom once per frame; far distances snap.
    // Easing stops 40 idle frames after the reveal ends, or at once when there is nothing to chase.
    LaunchedEffect(listState) {
        while (true) {
            snapshotFlow { store.reveal.running }.first { it }
            // While this is true, the catch-up collector above stands aside, so the two loops
            // never scroll at once.
            easingGrowth.value = true
            var lastFrame = 0L
            var idleFrames = 0
            while (true) {
                val now = withFrameNanos { it }
                // The first frame has no previous timestamp, so one 60 Hz frame is assumed. Later
                // frames convert the nanosecond difference to ms.
                val frameMs = if (lastFrame == 0L) 16.7 else (now - lastFrame) / 1E06
                lastFrame = now
                val running = store.reveal.running
                // Each frame with the reveal running resets the count. After the reveal stops,
                // easing can go on for at most 40 more frames.
                if (running) idleFrames = 0 else if (++idleFrames > 40) break
                if (store.followBottom && !dragging.value && !listState.isScrollInProgress) {
                    val d = distanceFromBottom(listState)
                    if (d > 0.5f && d != Float.MAX_VALUE) {
                        if (d > easeDistance) snapToBottom(listState)
                        else listState.scrollBy((d * (1 - exp(-frameMs / 70.0))).toFloat().coerceIn(1f, d))
                        // Skips the break below, so easing keeps chasing the anchor even after the
                        // reveal has stopped.
                        continue
                    }
                }
                if (!running) break
            }
            easingGrowth.value = false
        }
    }
    // The user returns to bottom-follow when they scroll back to within the bottom tolerance.
    LaunchedEffect(dragging.value) { if (dragging.value) return@LaunchedEffect; delay(350); if (!dragging.value && !store.followBottom && distanceFromBottom(listState) <= stickThresh) store.followBottom = true }
    // Keyboard opens: follow the bottom and snap twice, once early and once after the IME settles.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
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
        if (!store.followBottom || touching || listState.layoutInfo.totalItemsCount <= 0) return@LaunchedEffect
        runCatching { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1) }
    }
    // With no messages, queued rows and clarifications are not shown either.
    if (store.messages.isEmpty()) { Box(modifier.fillMaxSize()); return }
    val sheetHost = remember { mutableStateOf<ChatSheet?>(null) }
    CompositionLocalProvider(
        LocalChatFontScale provides store.chatFontScale,
        LocalChatSheetHost provides sheetHost,
    ) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(16.dp, 12.dp)) {
                if (store.canLoadEarlier) item(key = "earlier-history") { loadEarlierHistory(store) }
                itemsIndexed(store.messages, key = { _, m -> m.id }) { i, m -> renderMessage(m, i, store, session, clarifications, sessionRefresh) }
                // Waiting clarifications whose task has no assistant message yet.
                val waitingClarifications = clarifications.value.filter { c -> c.status == "waiting" && store.messages.none { m -> m.role == "assistant" && m.taskId == c.taskId } }
                itemsIndexed(waitingClarifications, key = { _, q -> "clarification-${q.id}" }) { _, q -> renderClarification(q, session, sessionRefresh) }
                // Queued messages sit at the bottom, in send order. The first one not yet steered is next up.
                val firstIdle = queuedRows.indexOfFirst { it.state != "steered" }
                itemsIndexed(queuedRows, key = { _, q -> "queued-${q.id}" }) { i, q -> renderQueued(q, i, firstIdle, store) }
                // The key must match the lookup in distanceFromBottom.
                item(key = "bottom-anchor") { Spacer(Modifier.fillMaxWidth().height(1.dp)) }
            }
            JumpToBottomButton(!store.followBottom, Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp)) {
                store.followBottom = true
                scope.launch { listState.animateScrollToItem(bottomKey) }
            }
        }
        sheetHost.value?.let { ChatSheetContent(it) { sheetHost.value = null } }
    }
}
