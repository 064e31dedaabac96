/*
 * Starts one streamed task turn for a conversation and passes each transport callback on to a
 * matching send or store handler. Apart from onStarted's first two calls, every callback only
 * launches a coroutine on the store's viewModelScope and returns without waiting for it. Each
 * handler receives accountGeneration together with this turn's reply message, conversation id or
 * user message, so its update can be tied to this turn.
 */
package vip.goldclaw.clawdesk

import androidx.lifecycle.viewModelScope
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
    startedTaskId: (String) -> Unit,
    activityToken: Int,
    store: AppStore,
    accountGeneration: Int,
    userMsg: ChatMsg,
    replyMsg: ChatMsg,
    thisTurnIdentity: String,
    titleAtTurnStart: String
) {
    // The function stays suspended for as long as Api.streamTask does, and the session is passed
    // by name after all the callbacks.
    Api.streamTask(
        cid, body, fileIds,
        onStarted = { id ->
            startedTaskId(id)
            TaskActivityService.attachTask(activityToken, id, cid)
            store.viewModelScope.launch {
                // This runs after the caller has received the task id and the activity service has
                // attached it, because both calls happen synchronously before the launch.
                store.applyTurnBinding(
                    accountGeneration,
                    userMsg,
                    replyMsg,
                    cid,
                    thisTurnIdentity,
                    id
                )
            }
        },
        onText = { accText ->
            store.viewModelScope.launch {
                // onText and onReset both deliver accumulated text: onText goes to the
                // streaming-text handler and onReset goes to the done handler.
                sendReplaceStreamingText(store, accountGeneration, replyMsg, accText)
            }
        },
        onReset = { accText ->
            store.viewModelScope.launch {
                sendReplaceStreamingDone(store, accountGeneration, replyMsg, accText)
            }
        },
        onSteer = { followupId, clientId ->
            store.viewModelScope.launch {
                sendNoteSteer(store, accountGeneration, replyMsg, followupId, clientId)
            }
        },
        onTool = { name, phase, detail, durationMs ->
            store.viewModelScope.launch {
                // A null tool detail reaches sendNoteTool as an empty string.
                sendNoteTool(store, accountGeneration, name, phase, detail.orEmpty(), durationMs, replyMsg)
            }
        },
        onFinal = { content ->
            store.viewModelScope.launch {
                sendApplyStreamFinal(store, accountGeneration, replyMsg, content)
            }
        },
        onUsage = { usage ->
            store.viewModelScope.launch {
                sendPatchTurnUsage(store, accountGeneration, userMsg, replyMsg, usage)
            }
        },
        onTitle = { title ->
            store.viewModelScope.launch {
                // titleAtTurnStart is a parameter that stays the same for the whole turn, and it
                // is passed along with each new title.
                sendApplyAutoTitle(store, accountGeneration, cid, title, titleAtTurnStart)
            }
        },
        onProcess = { snapshot ->
            store.viewModelScope.launch {
                sendApplyProcessSnapshot(store, accountGeneration, snapshot, replyMsg)
            }
        },
        onThinking = { update ->
            store.viewModelScope.launch {
                store.noteThinkingIfStreaming(accountGeneration, replyMsg, update)
            }
        },
        onToolResults = { accText, toolResults ->
            store.viewModelScope.launch {
                store.noteToolResultsIfPresent(accountGeneration, replyMsg, accText, toolResults)
            }
        },
        onReplyOptions = { options ->
            store.viewModelScope.launch {
                store.applyReplyOptionsIfCurrent(accountGeneration, replyMsg, options)
            }
        },
        onCards = { cards ->
            store.viewModelScope.launch {
                sendApplyTurnCards(store, accountGeneration, replyMsg, cards)
            }
        },
        session = session
    )
}
