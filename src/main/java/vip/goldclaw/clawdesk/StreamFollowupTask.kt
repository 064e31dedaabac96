package vip.goldclaw.clawdesk

import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.task.TaskActivityService

/**
 * Stream one task turn and translate transport callbacks back onto the store's viewModelScope.
 */
internal suspend fun streamFollowupTask(
    cid: String,
    body: String,
    fileIds: List<String>,
    session: Api.FollowupSession,
    startedTaskId: Ref.ObjectRef<String?>,
    activityToken: Int,
    store: AppStore,
    accountGeneration: Int,
    userMsg: ChatMsg,
    replyMsg: ChatMsg,
    thisTurnIdentity: String,
    titleAtTurnStart: String
) {
    // Transport callbacks may arrive off the main thread, so every store update is launched on the
    // store's viewModelScope; once that scope is cancelled, the launched handlers never run.
    Api.streamTask(
        cid, body, fileIds,
        onStarted = { id ->
            startedTaskId.element = id
            TaskActivityService.attachTask(activityToken, id, cid)
            store.viewModelScope.launch {
                // The id was already written to startedTaskId and attached to the activity service
                // outside this launch, so both stay set even if this coroutine never runs.
                onTaskStarted(
                    store,
                    accountGeneration,
                    userMsg,
                    replyMsg,
                    id,
                    thisTurnIdentity,
                    cid
                )
            }
        },
        onText = { accText ->
            store.viewModelScope.launch {
                // Each update carries the accumulated text so far, not a delta.
                onTaskTextChanged(store, accountGeneration, replyMsg, accText)
            }
        },
        onReset = { accText ->
            store.viewModelScope.launch {
                onTaskTextReset(store, accountGeneration, replyMsg, accText)
            }
        },
        onProgress = { phase, detail ->
            store.viewModelScope.launch {
                onTaskProgress(store, accountGeneration, replyMsg, phase, detail)
            }
        },
        onStep = { type, title, body, partial ->
            store.viewModelScope.launch {
                // Each callback launches its own coroutine, so handlers must not rely on finishing
                // before the next callback fires.
                onTaskStep(store, accountGeneration, type, title, body, partial, replyMsg)
            }
        },
        onError = { msg ->
            store.viewModelScope.launch {
                onTaskError(store, accountGeneration, replyMsg, msg)
            }
        },
        onUsage = { usage ->
            store.viewModelScope.launch {
                onTaskUsage(store, accountGeneration, userMsg, replyMsg, usage)
            }
        },
        onTitle = { title ->
            store.viewModelScope.launch {
                onTaskTitle(store, accountGeneration, cid, title, titleAtTurnStart)
            }
        },
        onProcessSnapshot = { snapshot ->
            store.viewModelScope.launch {
                onProcessSnapshot(store, accountGeneration, snapshot, replyMsg)
            }
        },
        onThinkingUpdate = { update ->
            store.viewModelScope.launch {
                onThinkingUpdate(store, accountGeneration, update, replyMsg)
            }
        },
        onToolResults = { accText, toolResults ->
            store.viewModelScope.launch {
                onToolResults(store, accountGeneration, accText, toolResults, replyMsg)
            }
        },
        onFilesReady = { artifacts ->
            store.viewModelScope.launch {
                onFilesReady(store, accountGeneration, replyMsg, artifacts)
            }
        },
        onTurnCards = { cards ->
            store.viewModelScope.launch {
                onTurnCards(store, accountGeneration, replyMsg, cards)
            }
        },
        session = session
    )
}
