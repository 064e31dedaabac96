/*
 * Runs one process-wide recording session as a phase machine held in Compose snapshot state. begin
 * or resume gets a recording from the server, then attach starts a LiveCapture whose callbacks
 * feed enqueue and noteLevel. Two coroutines launched by startLoops drain the upload queue and
 * poll the live state, and apply hands any non-recording status to serverEnded. finish,
 * finishPending and cancel move to Finishing, stop capture and talk to the server before reset
 * returns to Idle. epoch is read before each network call and compared after it, so results that
 * land after logout or auth loss are dropped. begin, resume and attach return false until prepare
 * has stored the application context.
 */
package vip.goldclaw.clawdesk.recording

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.jvm.internal.Ref
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api

/**
 * Long-running live recording: captures audio into parts, uploads them in the background,
 * polls the server's live state, and finishes or cancels the recording.
 *
 * The Compose pages read [phase]/[recording]/[live]/[levels] as snapshot state.
 */
@SuppressLint("StaticFieldLeak")
object LiveRecorder {

    private const val TAG = "ClawDeskLiveRec"

    /**
     * Application context stored by prepare; begin, resume and attach return false while it is
     * null, and releaseAudio needs it to stop the foreground service.
     */
    private var appContext: Context? = null
    /**
     * Held weakly so the singleton does not keep the store alive; once it is collected the store
     * getter yields null and every caller returns early.
     */
    private var storeRef: WeakReference<AppStore>? = null
    /**
     * Set only by debugFillPreview; while true, prepare, loadSettings, refreshOnForeground and
     * checkServerLive skip their network work.
     */
    private var previewMode = false
    /**
     * When non-null, hasMicPermission reports true without asking the system.
     */
    private var debugInjectWav: String? = null
    /**
     * Read once by prepare, which clears it before calling begin so a later prepare does not start
     * a second recording.
     */
    private var debugAutoStart = false
    private var debugAutoFinishAfterSec: Int? = null

    /** Bumped on logout / auth loss so in-flight work from the old owner drops its results. */
    internal var epoch = 0
    /**
     * Set by cancelUpload and abandonForLogout, and set back to false each time importFile starts
     * a new import.
     */
    internal var importCancelled = false
    /**
     * Wall-clock millis of the last successful loadSettings; cleared with settings on logout.
     */
    internal var settingsLoadedAt: Long? = null

    /**
     * The capture currently owned by the session; every capture callback compares itself to this
     * field by identity, so nulling it silences late callbacks from a stopped capture.
     */
    private var capture: LiveCapture? = null
    private var uploadJob: Job? = null
    private var pollJob: Job? = null
    private var importJob: Job? = null
    /**
     * Set when enqueue pauses recording because of backlog; cleared by uploadLoop once the queue
     * drains, by a manual resume, by attach and by reset, and while set backoff leaves the notice
     * alone.
     */
    private var backlogPaused = false
    /**
     * Set when an interruption pauses recording or a resume fails because of one; passed to
     * LiveInterruption.ended to decide whether to offer a resume.
     */
    private var interruptionPaused = false
    /**
     * Once true, enqueue discards parts, uploadLoop exits, waitForUploads stops waiting and
     * finalize forces instead of waiting for requeued parts; reset leaves it as is and attach
     * clears it.
     */
    private var serverStopped = false
    /**
     * Makes sure only one finish is launched, however many parts come back with
     * RECORDING_TOO_LONG.
     */
    private var tooLongHandled = false
    /**
     * One-shot flag that cuts the current backoff wait short; set by finish and finalize, cleared
     * by backoff after each wait.
     */
    private var wakeUpload = false
    /**
     * Milliseconds the server already holds before this capture: 0 for begin, the received time
     * for resume; noteLevel adds the local sample time to it.
     */
    private var startOffsetMs = 0
    /**
     * Time of the last applied live state; pollLoop skips a poll when one arrived, for example
     * with an upload response, less than 2.5 s earlier.
     */
    private var lastLiveAt = 0L

    /**
     * Runs on the main thread; the SupervisorJob keeps one failed child from cancelling its
     * siblings or the scope, and the handler only logs what escapes.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, e ->
            Log.e(TAG, "recorder op failed: $e", e)
        },
    )

    /**
     * Null until loadSettings succeeds and again after logout; liveAvailable and uploadMaxBytes
     * read it.
     */
    var settings by mutableStateOf<LiveRecSettings?>(null)
        internal set

    /**
     * Moves Idle → Starting → Recording ⇄ Paused → Finishing → Idle; begin, resume, finish, cancel
     * and togglePause each check it first and ignore calls made in the wrong phase.
     */
    var phase by mutableStateOf(Phase.Idle)
        private set

    var recording by mutableStateOf<LiveRecDTO?>(null)
        private set

    var live by mutableStateOf<LiveState?>(null)
        private set

    /**
     * Shown recording time in ms: startOffsetMs plus captured samples, or the server's received
     * time for finishPending.
     */
    var elapsedMs by mutableStateOf(0)
        private set

    /**
     * Sliding window of exactly 40 bar heights in 0..1, reset to zeros at the start and end of
     * each session.
     */
    var levels by mutableStateOf<List<Float>>(List(40) { 0f })
        private set

    /**
     * Count of parts not yet accepted by the server, copied from queue.count after each change to
     * the queue.
     */
    var backlog by mutableStateOf(0)
        private set

    /**
     * Transient status text that clears itself as conditions change (retries, pauses), separate
     * from errorText, which reset never clears.
     */
    var notice by mutableStateOf<String?>(null)
        private set

    var errorText by mutableStateOf<String?>(null)

    /**
     * A recording the server still reports as recording while the app is Idle, offered for resume
     * or finish.
     */
    var pendingResume by mutableStateOf<LiveRecDTO?>(null)
        private set

    var quickSheet by mutableStateOf<QuickSheet?>(null)

    /**
     * True while the capture reports zero signal during Recording; pausing always clears it.
     */
    var noSignal by mutableStateOf(false)
        private set

    var micDenied by mutableStateOf(false)

    var needsStepConsent by mutableStateOf(false)

    /**
     * Set by takeIntent when a notification opens the app during an active session.
     */
    var pageOpen by mutableStateOf(false)

    var upload by mutableStateOf<UploadState?>(null)
        internal set

    /**
     * Holds captured parts by sequence number until the server accepts them; uploadLoop takes them
     * one at a time and reports success, failure or drop back to it.
     */
    private val queue = LiveUploadQueue()
    /**
     * Conversation ids whose refresh must wait until the open conversation's turn ends; the linked
     * set collapses duplicates, and flushDeferredRefresh drains it.
     */
    private val deferredRefresh = linkedSetOf<String>()
    /**
     * Gets probeRecording as its probe; results come back through the onSettled callback set in
     * followFullSummary.
     */
    private val follower = LiveSummaryFollower(scope, ::probeRecording)

    /**
     * Null until settings load; importFile then skips the server limit in sizeProblem.
     */
    val uploadMaxBytes: Long?
        get() = settings?.maxUploadBytes

    /**
     * True in Starting and Finishing as well as in Recording and Paused.
     */
    val isActive: Boolean
        get() = phase != Phase.Idle

    val liveAvailable: Boolean
        get() = settings?.showsLiveEntry == true

    val title: String
        get() = recording?.title ?: "新录音"

    internal val store: AppStore?
        get() = storeRef?.get()

    /**
     * Runs the block in the recorder's scope so it outlives the caller's screen, with failures
     * only logged.
     */
    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }

    /**
     * May run many times; each call replaces the context and store, then loads settings before
     * checking for a resumable recording, since checkServerLive needs liveAvailable from settings.
     */
    fun prepare(context: Context, store: AppStore) {
        appContext = context.applicationContext
        storeRef = WeakReference(store)
        if (previewMode) return   // preview is frozen UI; no settings / resume network
        scope.launch {
            loadSettings()
            checkServerLive()
            if (debugAutoStart) {
                debugAutoStart = false
                if (begin(store.conversationId)) {
                    debugAutoFinishAfterSec?.let { sec ->
                        delay(sec * 1000L)
                        finish()
                    }
                }
            }
        }
    }

    suspend fun loadSettings() {
        // Failures return silently, so the previous settings stay in place until a later call
        // succeeds.
        if (previewMode || !Api.isLoggedIn()) return
        val requestEpoch = epoch
        val result = withContext(Dispatchers.IO) { runCatching { RecordingApi.settings() }.getOrNull() }
        if (result == null) return
        // A logout during the request bumps epoch, and the settings of the old account are then
        // thrown away.
        if (requestEpoch != epoch) return
        settings = result
        settingsLoadedAt = System.currentTimeMillis()
    }

    /**
     * Same order as prepare: settings first, so the resume check sees a fresh liveAvailable.
     */
    fun refreshOnForeground() {
        if (previewMode) return
        scope.launch {
            loadSettings()
            checkServerLive()
        }
    }

    /** Accept the recording consent on the server, then clear the local consent flag. */
    suspend fun acceptConsent(): Boolean {
        // Null when settings are not loaded; it is passed on as is.
        val version = settings?.consentVersion
        val died = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.acceptConsent(version) }.exceptionOrNull()
        }
        if (died == null) {
            // Clears the flag locally without reloading settings; when settings are null the copy
            // also stays null.
            settings = settings?.copy(consentRequired = false)
            return true
        } else {
            errorText = died.message
            return false
        }
    }

    /** Looks for a recording still `recording` on the server and offers it as [pendingResume]. */
    suspend fun checkServerLive() {
        if (previewMode) return
        // While a session runs nothing changes; when Idle but logged out or without the live
        // entry, the pending card is cleared.
        if (phase != Phase.Idle || !liveAvailable || !Api.isLoggedIn()) {
            if (phase == Phase.Idle) pendingResume = null
            return
        }
        val requestEpoch = epoch
        val list = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.list() }.getOrNull()
        } ?: return
        // A begin/resume may have started while this request was in flight.
        if (requestEpoch != epoch || phase != Phase.Idle) return
        // Only the first entry still recording is offered, or none, which hides the card.
        pendingResume = list.firstOrNull { it.status == "recording" }
    }

    /** Re-reads [dto] from the server; returns it if it is still recording, otherwise null. */
    suspend fun refreshPending(dto: LiveRecDTO): LiveRecDTO? {
        val requestEpoch = epoch
        val list = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.list() }.getOrNull()
        } ?: return dto

        // If a session started or the owner changed meanwhile, the caller gets null and nothing is
        // touched.
        if (requestEpoch != epoch || phase != Phase.Idle) return null
        val current = list.firstOrNull { it.id == dto.id }
        if (current?.status == "recording") {
            pendingResume = current
            return current
        }
        // When the ended one was the offered card, offers the next still-recording entry or clears
        // the card.
        if (pendingResume?.id == dto.id) {
            pendingResume = list.firstOrNull { it.status == "recording" }
        }
        errorText = "这条录音已经结束,纪要会发到对话里"
        return null
    }

    fun hasMicPermission(context: Context): Boolean =
        debugInjectWav != null || ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    fun noteMicDenied() {
        micDenied = true
        errorText = "需要麦克风权限:请到 设置 › 应用 › 钳多多 › 权限 › 麦克风 里打开"
    }

    /** Starts a new live recording, bound to [conversationId] when the server accepts it. */
    suspend fun begin(conversationId: String?): Boolean {
        // Only from Idle; a second call while the first is still Starting gets false.
        if (phase != Phase.Idle) return false
        val ctx = appContext ?: return false
        errorText = null
        notice = null
        micDenied = false
        // Only begin resets the step-consent flag; resume leaves it alone.
        needsStepConsent = false
        if (!hasMicPermission(ctx)) {
            noteMicDenied()
            return false
        }
        // Starting blocks any other begin, resume or finishPending until this one settles.
        phase = Phase.Starting
        val requestEpoch = epoch
        val result = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.start(RecordingUploadPlan.liveRequestKey(), conversationId, "mic") }
        }
        val dto = result.getOrElse { error ->
            if (requestEpoch != epoch) return false
            phase = Phase.Idle
            val apiError = error as? RecordingApiError
            when (apiError?.code) {
                "STEP_CONSENT_REQUIRED" -> {
                    needsStepConsent = true
                    errorText = error.message
                }
                "RECORDING_LIVE_BUSY" -> {
                    // Another recording is still live: surface it as the pending card.
                    checkServerLive()
                    errorText = "有一条录音还在进行:可以继续录,或先结束它再开新的"
                }
                "RECORDING_CONSENT_REQUIRED" -> {
                    settings = settings?.copy(consentRequired = true)
                    errorText = error.message
                }
                else -> errorText = error.message ?: "录音没能开始"
            }
            return false
        }
        if (requestEpoch != epoch) {
            // The owner changed while starting: cancel the orphaned recording.
            withContext(Dispatchers.IO) {
                runCatching { RecordingApi.cancel(dto.id) }
            }
            return false
        }
        // A new recording begins at the server's next sequence (else 0) with 0 ms elapsed, and
        // cancels on the server if the mic cannot start.
        val started = attach(dto, dto.live?.nextSeq ?: 0, 0, cancelOnFailure = true)
        if (started) {
            val bound = dto.conversationId
            if (bound != null) {
                scope.launch {
                    val s = store ?: return@launch
                    // Example: started from conversation A but bound by the server to B while A is
                    // still shown → B is opened; the thread list refreshes in every case.
                    if (bound != conversationId && s.conversationId == conversationId) s.openConversation(bound)
                    s.refreshConversations()
                }
            }
        }
        return started
    }

    /** Continues a recording that is still `recording` on the server. */
    suspend fun resume(dto: LiveRecDTO): Boolean {
        if (phase != Phase.Idle) return false
        val ctx = appContext ?: return false
        errorText = null
        notice = null
        micDenied = false
        if (!hasMicPermission(ctx)) {
            noteMicDenied()
            return false
        }
        phase = Phase.Starting
        val requestEpoch = epoch
        val result = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.live(dto.id, null) }
        }
        // Checked before the result is used, for the same reason as in begin.
        if (requestEpoch != epoch) return false
        val state = result.getOrElse { error ->
            phase = Phase.Idle
            errorText = "没能接上这条录音:" + error.message
            return false
        }
        // A recording the server already closed is dropped from the card rather than reattached.
        if (state.status != "recording") {
            phase = Phase.Idle
            pendingResume = null   // already ended, not a leftover
            errorText = "这条录音已经结束,纪要会发到对话里"
            return false
        }
        live = state
        pendingResume = null
        // Sequence and elapsed time prefer the fresh state, then the dto's cached live block, then
        // 0; the recording existed before, so a failed mic start does not cancel it.
        val attached = attach(
            dto,
            state.nextSeq ?: dto.live?.nextSeq ?: 0,
            state.receivedMs ?: dto.live?.receivedMs ?: 0,
            cancelOnFailure = false,
        )
        if (attached) {
            val owner = dto.conversationId
            if (owner != null) {
                scope.launch {
                    val s = store ?: return@launch
                    // Opens the recording's own conversation when another one is shown.
                    if (s.conversationId != owner) s.openConversation(owner)
                }
            }
        }
        return attached
    }

    /**
     * Shared start path for begin and resume: resets the per-session flags, builds and starts the
     * capture, then turns on the service, notification and loops; on a capture failure it returns
     * to Idle with errorText set.
     */
    private fun attach(
        dto: LiveRecDTO,
        startSeq: Int,
        startMs: Int,
        cancelOnFailure: Boolean,
    ): Boolean {
        val ctx = appContext ?: return false
        recording = dto
        // Keeps a state only when it is still recording, as set by resume just before; a leftover
        // from an earlier session is dropped.
        if (live?.status != "recording") live = null
        queue.clear()
        backlog = 0
        serverStopped = false
        tooLongHandled = false
        noSignal = false
        backlogPaused = false
        interruptionPaused = false
        startOffsetMs = startMs
        elapsedMs = startMs
        levels = List(40) { 0f }

        // Part length and size come from the recording's live block, then settings, then 2000 ms
        // and 640000 bytes.
        val partMs = dto.live?.partMs ?: settings?.livePartMs ?: 2000
        val maxPartBytes = dto.live?.maxPartBytes ?: settings?.liveMaxPartBytes ?: 640000
        val capture = LiveCapture(ctx, startSeq, partMs, maxPartBytes, null)
        // Callbacks only count while this capture is the current one.
        capture.onParts = { parts ->
            if (LiveRecorder.capture === capture) enqueue(parts)
        }
        capture.onLevel = { level, samples ->
            if (LiveRecorder.capture === capture) noteLevel(level, samples)
        }
        capture.onWarning = { text ->
            if (LiveRecorder.capture === capture) notice = text
        }
        capture.onSignal = { zero ->
            if (LiveRecorder.capture === capture) {
                // Zero signal is only shown while Recording; a non-zero report clears it in any
                // phase, so a paused session never shows a new no-signal warning.
                if (phase == Phase.Recording || !zero) noSignal = zero
            }
        }
        capture.onInterruption = { began ->
            if (LiveRecorder.capture === capture) handleInterruption(began)
        }

        // Music is paused and the capture flag raised before the mic opens; the failure path
        // lowers the flag again.
        MusicPlaybackService.pause()
        MusicPlaybackService.captureActive = true
        try {
            capture.start()
        } catch (e: Throwable) {
            Log.w(TAG, "capture start failed: $e")
            MusicPlaybackService.captureActive = false
            // A freshly begun recording is live on the server: tell it to end.
            if (cancelOnFailure) {
                val id = dto.id
                scope.launch(Dispatchers.IO) {
                    runCatching { RecordingApi.cancel(id) }
                }
            }
            recording = null
            live = null
            phase = Phase.Idle
            errorText = "录音没能开始:" + e.message
            return false
        }
        // Assigned only after start succeeds, so callbacks fired during start fail the identity
        // check and are dropped.
        this.capture = capture
        phase = Phase.Recording
        LiveRecordingService.onToggle = { togglePause() }   // same pause behavior as the notification action
        LiveRecordingService.start(ctx)
        syncNotification()
        // Loops start last: uploadLoop needs recording set and pollLoop only polls in Recording or
        // Paused.
        startLoops()
        Log.i(TAG, "recording ${dto.id} startSeq=$startSeq")
        return true
    }

    /**
     * Only switches Recording ⇄ Paused; Idle, Starting and Finishing ignore it, so the
     * notification action cannot disturb a finish.
     */
    fun togglePause() {
        when (phase) {
            Phase.Recording -> {
                phase = Phase.Paused
                noSignal = false
                capture?.setPaused(true)
            }
            Phase.Paused -> {
                val cap = capture
                // When the mic cannot reopen, phase stays Paused and LiveInterruption supplies the
                // notice and whether the pause counts as an interruption pause.
                if (cap != null && !cap.setPaused(false)) {
                    // The mic could not be reopened: stay paused and explain why.
                    val (text, pauseForInterruption) = LiveInterruption.resumeFailed(cap.interruptionActive)
                    if (pauseForInterruption) {
                        interruptionPaused = true
                    }
                    notice = text
                    return
                }
                phase = Phase.Recording
                // A successful manual resume clears both auto-pause flags.
                backlogPaused = false
                interruptionPaused = false
                if (LiveInterruption.clearsOnResume(notice)) notice = null
            }
            else -> return
        }
        syncNotification()
    }

    /** Phone call / other app took the mic: auto-pause, and offer resume when it ends. */
    private fun handleInterruption(began: Boolean) {
        // A start of interruption is judged on whether recording is running; an end is judged on
        // whether this session was paused by an interruption and is still Paused.
        when (val act = if (began) LiveInterruption.began(phase == Phase.Recording) else LiveInterruption.ended(interruptionPaused, phase == Phase.Paused)) {
            is LiveInterruption.Action.AutoPause -> {
                phase = Phase.Paused
                noSignal = false
                interruptionPaused = true
                capture?.setPaused(true)
                notice = act.notice
                syncNotification()
            }
            is LiveInterruption.Action.OfferResume -> {
                notice = act.notice
            }
            LiveInterruption.Action.None -> Unit
        }
    }

    /** Queues captured parts; auto-pauses when the unsent backlog grows too large. */
    private fun enqueue(parts: List<LivePart>) {
        // Parts that arrive with no recording, or after the server stopped it, are discarded.
        if (recording == null || serverStopped) return
        for (part in parts) queue.add(part.seq, part.data)
        backlog = queue.count
        // Only a running recording is auto-paused; one the user already paused stays a manual
        // pause with no backlog flag.
        if (queue.overBacklogLimit && phase == Phase.Recording) {
            Log.w(TAG, "backlog ${queue.bytes} bytes over limit, auto-paused")
            phase = Phase.Paused
            backlogPaused = true
            capture?.setPaused(true)
            notice = "网络断开太久,已有约 30 分钟的录音没传上去,录音已自动暂停:网络恢复、传完后点「继续」接着录"
            syncNotification()
        }
    }

    private fun noteLevel(level: Float, samplesRead: Int) {
        if (phase != Phase.Recording) return
        // Example: startOffsetMs 61000 and 48000 samples → 61000 + 3000 = 64000 ms; integer
        // division drops the remainder.
        elapsedMs = startOffsetMs + samplesRead / 16   // 16 samples/ms @16k
        // The square root lifts quiet input: level 0.12 → sqrt(0.36) = 0.6, and any level of 1/3
        // or more gives a full bar.
        val h = sqrt(level * 3.0).coerceAtMost(1.0).toFloat()
        // Appends the newest bar and keeps the last 40, so the window slides left.
        levels = (levels + h).takeLast(40)
    }

    /**
     * Cancels any earlier loops before launching, so only one uploader and one poller run at a
     * time.
     */
    private fun startLoops() {
        uploadJob?.cancel()
        pollJob?.cancel()
        uploadJob = scope.launch { uploadLoop() }
        pollJob = scope.launch { pollLoop() }
    }

    private fun stopLoops() {
        uploadJob?.cancel(); uploadJob = null
        pollJob?.cancel(); pollJob = null
    }

    internal suspend fun uploadLoop() {
        while (scope.isActive) {
            // The loop ends by itself once the session is reset and recording becomes null.
            val id = recording?.id ?: return
            if (serverStopped) return
            val part = queue.next()
            if (part == null) {
                // With an empty queue it checks again every 200 ms.
                delay(200)
                continue
            }
            val rev = live?.rev
            val result = withContext(Dispatchers.IO) {
                runCatching { RecordingApi.putPart(id, part.seq, part.data, rev) }
            }
            // If the session changed during the upload, the result belongs to another recording
            // and is ignored.
            if (recording?.id != id) return
            result.onSuccess { state ->
                queue.succeeded(part.seq)
                backlog = queue.count
                // The prefix is the one backoff writes, so the retry notice goes away on the first
                // success.
                if (notice?.startsWith("网络不稳") == true) notice = null
                // Once the backlog that caused an auto-pause has drained, the user is told they
                // may continue; recording does not resume by itself.
                if (backlogPaused && queue.isEmpty) {
                    backlogPaused = false
                    if (phase == Phase.Paused) notice = "网络恢复了,积压的录音已传完:点「继续」接着录"
                }
                apply(state)
            }
            // Errors are sorted: transport errors and any status other than 400, 413, 415 and 422
            // are retried with backoff; conflicts and those four statuses drop the part; not-live
            // or not-found ends the session; 401 drops the owner. Example: 503 retries, 413 drops.
            val uploadError = result.exceptionOrNull() ?: continue
            val apiError = uploadError as? RecordingApiError
            if (apiError == null) {
                backoff(part.seq)
            } else if (apiError.code == "RECORDING_PART_CONFLICT") {
                Log.w(TAG, "part ${part.seq} conflict, dropped")
                queue.drop(part.seq)
            } else if (apiError.code == "RECORDING_NOT_LIVE" || apiError.code == "RECORDING_NOT_FOUND") {
                queue.drop(part.seq)
                serverEnded()
                return
            } else if (apiError.code == "RECORDING_TOO_LONG") {
                queue.drop(part.seq)
                if (!tooLongHandled) {
                    tooLongHandled = true
                    notice = "录音已达最长时长,正在结束…"
                    // Launched apart, since finish waits for this same loop to empty the queue;
                    // calling it inline would stall the uploads it waits for.
                    scope.launch { finish() }
                }
            } else if (apiError.status == 401) {
                authLost()
                return
            } else if (apiError.status != 400 && apiError.status != 413 && apiError.status != 415 && apiError.status != 422) {
                backoff(part.seq)
            } else {
                Log.w(TAG, "part ${part.seq} rejected ${apiError.code} ${apiError.message}")
                queue.drop(part.seq)
            }
            backlog = queue.count
        }
    }

    /** Waits out the part's retry delay; capped at 2 s while finishing, cut short by [wakeUpload]. */
    private suspend fun backoff(seq: Int) {
        // The queue returns this part's next retry delay in ms.
        var wait = queue.failed(seq)
        // Example: a 8000 ms delay during Finishing becomes 2000 ms.
        if (phase == Phase.Finishing) wait = min(wait, 2000L)
        if (!backlogPaused) {
            notice = "网络不稳,${queue.count} 段录音等待上传,正在重试…"
        }
        val until = System.currentTimeMillis() + wait
        // Wakes every 100 ms so a wakeUpload, or a finish that starts mid-wait, is noticed
        // quickly.
        while (System.currentTimeMillis() < until && !wakeUpload) {
            delay(100)
            // A finish that starts during a long wait breaks out whenever more than 2 s remain.
            if (phase == Phase.Finishing && until - System.currentTimeMillis() > 2000L) break
        }
        // Cleared so that one wake shortens only one wait.
        wakeUpload = false
    }

    /**
     * Every 3 s it fetches the live state, unless a state came in during the last 2.5 s; example:
     * an upload response 2 s before the tick skips that poll.
     */
    internal suspend fun pollLoop() {
        while (scope.isActive) {
            delay(3_000)
            val id = recording?.id ?: return
            if ((phase == Phase.Recording || phase == Phase.Paused) &&
                System.currentTimeMillis() - lastLiveAt >= 2_500
            ) {
                val rev = live?.rev
                val state = withContext(Dispatchers.IO) {
                    runCatching { RecordingApi.live(id, rev) }.getOrNull()
                }
                if (state != null && recording?.id == id) apply(state)
            }
        }
    }

    /** Merges a server live state; a non-`recording` status means the server ended it. */
    private fun apply(state: LiveState) {
        // The new state is merged into the current one, and the time is noted for pollLoop.
        live = state.mergedInto(live)
        lastLiveAt = System.currentTimeMillis()
        val status = live?.status
        if (status != null && status != "recording" && (phase == Phase.Recording || phase == Phase.Paused)) {
            // Launched because serverEnded suspends and apply does not; the phase guard there
            // keeps a second trigger from running twice.
            scope.launch { serverEnded() }
        }
    }

    internal suspend fun serverEnded() {
        // Once reset has set Idle, repeated triggers from apply and uploadLoop return here.
        if (phase != Phase.Recording && phase != Phase.Paused) return
        val dto = recording ?: return
        serverStopped = true
        Log.i(TAG, "server no longer accepts ${dto.id}")
        capture?.stop()
        // Read before reset, which clears recording.
        val conversationId = dto.conversationId
        reset()
        errorText = "这条录音已在服务端结束,纪要稍后发到对话里"
        // The summary is still followed so the conversation refreshes once the server finishes it.
        followFullSummary(dto.id, conversationId)
        if (conversationId != null) noteConversation(conversationId, false)
    }

    private fun authLost() {
        // Nothing to stop when Idle or while Starting, since recording is still null then.
        if (phase == Phase.Idle) return
        val dto = recording ?: return
        Log.w(TAG, "unauthorized while uploading ${dto.id}, stopping capture")
        // Bumping epoch makes every pending finish, poll or resume result from the old owner drop
        // out; no server call is made here.
        epoch++
        follower.stopAll()
        serverStopped = true
        capture?.stop()
        reset()
        errorText = "登录已失效,录音已停下:重新登录后可以在输入框上方「继续录音」或「结束并生成纪要」;不管它的话一小时后会自动结束并生成纪要"
    }

    /**
     * Drops all owner state on logout. With [tryFinish], a running recording gets a
     * best-effort upload of its remaining parts and a finish using the old credentials.
     */
    fun abandonForLogout(tryFinish: Boolean): Job? {
        epoch++
        follower.stopAll()
        deferredRefresh.clear()
        pendingResume = null
        quickSheet = null
        settings = null
        settingsLoadedAt = null
        needsStepConsent = false
        importCancelled = true
        importJob?.cancel()
        importJob = null
        upload = null
        val dto = recording
        val wasActive = phase != Phase.Idle
        val cap = capture
        // Cleared before stop so callbacks from the stopping capture fail the identity check.
        capture = null
        serverStopped = true
        stopLoops()
        // Defaults to the sequence before the next expected one: nextSeq 30 → 29, or -1 when
        // nothing is known.
        var lastSeq = (live?.nextSeq ?: dto?.live?.nextSeq ?: 0) - 1
        val parts = HashMap(queue.snapshot())
        if (cap != null) {
            val (tail, last) = cap.stop()
            lastSeq = last
            // Tail parts from the capture overwrite queued parts with the same sequence.
            for (part in tail) parts[part.seq] = part.data
        }
        val maxQueued = parts.keys.maxOrNull()
        // Example: capture's last 29 and queued parts up to 31 → final sequence 31.
        val finalSeq = if (maxQueued != null) max(lastSeq, maxQueued) else lastSeq
        reset()
        errorText = null
        // Taken now and passed to each call, so the upload uses these credentials whatever happens
        // to the stored ones later.
        val token = Prefs.token
        val baseUrl = Prefs.baseUrl
        if (!wasActive || !tryFinish || dto == null || token.isNullOrEmpty()) return null
        Log.i(TAG, "logout while recording ${dto.id}, best-effort finish (${parts.size} parts left)")
        // Runs in a fresh IO scope apart from the recorder's; parts go up in sequence order,
        // failures are ignored, and the finish is forced; the returned Job lets the caller wait
        // for it.
        return CoroutineScope(Dispatchers.IO).launch {
            for (seq in parts.keys.sorted()) {
                val data = parts[seq] ?: continue
                runCatching { RecordingApi.putPart(dto.id, seq, data, null, token, baseUrl) }
            }
            runCatching { RecordingApi.finish(dto.id, finalSeq, true, token, baseUrl) }
        }
    }

    suspend fun finish() {
        val dto = recording ?: return
        if (phase != Phase.Recording && phase != Phase.Paused) return
        // Finishing blocks a second finish or cancel and caps backoff at 2 s.
        phase = Phase.Finishing
        notice = null
        syncNotification()
        // Resets retry delays and wakes the uploader so queued parts go up now.
        queue.resetBackoff()
        wakeUpload = true
        val requestEpoch = epoch
        var lastSeq = (live?.nextSeq ?: 0) - 1
        var noSoundText: String? = null
        val cap = capture
        if (cap != null) {
            val (tail, last) = cap.stop()
            // enqueue still takes the tail here, since recording is set and serverStopped is
            // false.
            enqueue(tail)
            lastSeq = last
            // The no-sound text is only set when the whole recording started in this capture
            // (offset 0); it does not stop the finish.
            if (LiveSilence.recordedNothing(cap.silenceDetectors(), startOffsetMs == 0)) {
                noSoundText = "这次没有录到声音(麦克风可能没开或被静音),纪要会是空的。请检查麦克风后重新录。"
            }
        }
        capture = null
        noSignal = false
        // Keeps the foreground service running while the remaining parts upload.
        releaseAudio(true)
        delay(100)
        // Waits at most 20 s; parts still unsent after that are left to finalize's missing-parts
        // handling.
        waitForUploads(20_000L)
        if (requestEpoch != epoch) return
        finalize(dto, lastSeq, false, noSoundText)
    }

    /** Finishes a pending server-side recording without capturing again. */
    suspend fun finishPending(dto: LiveRecDTO) {
        if (phase != Phase.Idle) return
        pendingResume = null
        recording = dto
        // Finishing with no capture and no loops; finalize sends the finish straight away.
        phase = Phase.Finishing
        val requestEpoch = epoch
        val state = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.live(dto.id, null) }.getOrNull()
        }
        if (requestEpoch != epoch) return
        if (state != null) live = state
        // Forced on the first attempt since no parts remain here to upload.
        val lastSeq = (state?.nextSeq ?: dto.live?.nextSeq ?: 0) - 1
        elapsedMs = state?.receivedMs ?: dto.live?.receivedMs ?: 0
        finalize(dto, lastSeq, true)
    }

    /**
     * Ends on an empty queue, a server stop or the timeout, updating the notification's backlog
     * count every 200 ms.
     */
    private suspend fun waitForUploads(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (!queue.isEmpty && !serverStopped && System.currentTimeMillis() < until) {
            backlog = queue.count
            syncNotification()
            delay(200)
        }
        backlog = queue.count
    }

    /** Sends the finish request (up to 5 attempts) and shows the quick summary sheet. */
    private suspend fun finalize(
        rec: LiveRecDTO,
        lastSeq: Int,
        forceFirst: Boolean,
        noSoundText: String? = null,
    ) {
        var force = forceFirst
        val requestEpoch = epoch
        var done: LiveRecDTO? = null
        var lastError: Throwable? = null
        // At most five finish requests; success, a non-retryable error or an epoch change ends the
        // loop early.
        for (attempt in 0 until 5) {
            if (requestEpoch != epoch) return
            val result = withContext(Dispatchers.IO) {
                runCatching { RecordingApi.finish(rec.id, lastSeq, force) }
            }
            if (result.isSuccess) {
                done = result.getOrNull()
                break
            }
            val e = result.exceptionOrNull()
            lastError = e
            val apiError = e as? RecordingApiError
            if (apiError?.code == "RECORDING_PARTS_MISSING") {
                // requeue returns the missing parts the queue no longer holds; those can never be
                // sent.
                val lost = queue.requeue(apiError.missing ?: emptyList())
                Log.w(TAG, "finish missing ${apiError.missing?.size ?: 0} parts, lost ${lost.size}")
                // If all missing parts are still queued, and this is attempt 0 or 1 with the
                // uploader alive, they get 10 s to upload before the next try; example: parts 12
                // and 13 queued → wait, and force only if some remain.
                if (lost.isEmpty() && attempt < 2 && uploadJob != null && !serverStopped) {
                    // The missing parts are still queued: let the uploader retry them now.
                    queue.resetBackoff()
                    wakeUpload = true
                    waitForUploads(10_000L)
                    if (!queue.isEmpty) force = true
                } else {
                    force = true
                }
                continue
            }
            // Transport errors and 5xx wait 1.5, 3, 4.5 then 6 s before retrying; any other error
            // stops the loop.
            if (apiError != null && (apiError.isTransport || apiError.status >= 500)) {
                delay((attempt + 1) * 1500L)
                continue
            }
            break
        }
        if (requestEpoch != epoch) return
        stopLoops()
        queue.clear()
        // Elapsed time and quick summary are read before reset clears them.
        val elapsed = elapsedMs
        val quickSummary = live?.quickSummary
        val finished = done
        // With no finished dto, only an error shows; the server is left to close the recording
        // itself.
        if (finished == null) {
            reset()
            val message = lastError?.message ?: "网络问题"
            errorText = "结束请求没发出去(" + message + "):服务端会在一小时后自动结束这条录音并生成纪要"
            return
        }
        val conversationId = finished.conversationId ?: rec.conversationId
        reset()
        if (finished.status == "cancelled") {
            errorText = "录音没有录到声音,已取消"
        } else {
            quickSheet = QuickSheet(
                id = finished.id,
                title = finished.title ?: rec.title ?: "新录音",
                durationMs = max(elapsed, finished.durationMs ?: 0),
                text = quickSummary,
                conversationId = conversationId,
                noSoundText = noSoundText,
            )
            if (noSoundText != null) Log.i(TAG, "finished ${finished.id} with no sound recorded")
            // The sheet opens at once; a missing quick summary is filled in later by
            // waitQuickSummary.
            if (quickSummary == null) scope.launch { waitQuickSummary(finished.id) }
            followFullSummary(finished.id, conversationId)
        }
        // A finish opens the recording's conversation, unlike server end or cancel, which only
        // refresh it.
        if (conversationId != null) noteConversation(conversationId, true)
    }

    /** Polls for the quick summary for up to 30 s; marks the sheet timed out otherwise. */
    internal suspend fun waitQuickSummary(id: String) {
        val deadline = System.currentTimeMillis() + 30_000
        val requestEpoch = epoch
        while (System.currentTimeMillis() < deadline) {
            delay(2_000)
            if (requestEpoch != epoch) return
            // Stops polling once the sheet is dismissed or shows another recording.
            if (quickSheet?.id != id) return
            val state = withContext(Dispatchers.IO) {
                runCatching { RecordingApi.live(id, null) }.getOrNull()
            }
            if (requestEpoch != epoch) return
            val text = state?.quickSummary?.trim()
            if (!text.isNullOrEmpty()) {
                // The id check is repeated because the sheet may have changed during the request.
                quickSheet = quickSheet?.takeIf { it.id == id }?.copy(text = text) ?: quickSheet
                val cid = quickSheet?.conversationId
                if (cid != null) noteConversation(cid, false)
                return
            }
        }
        // Marks the timeout only when the sheet still belongs to this recording.
        if (quickSheet?.id == id) quickSheet = quickSheet?.copy(timedOut = true)
    }

    suspend fun cancel() {
        val dto = recording ?: return
        if (phase != Phase.Recording && phase != Phase.Paused) return
        phase = Phase.Finishing
        val requestEpoch = epoch
        // The capture is dropped and the service stopped at once; queued parts are not uploaded
        // before the cancel.
        capture?.stop()
        capture = null
        releaseAudio(false)
        stopLoops()
        val result = withContext(Dispatchers.IO) {
            runCatching { RecordingApi.cancel(dto.id) }
        }
        if (requestEpoch != epoch) return
        val conversationId = dto.conversationId
        reset()
        val e = result.exceptionOrNull()
        if (e != null) {
            errorText = "放弃没成功(" + e.message + "):服务端一小时后会自动结束它"
        }
        if (conversationId != null) noteConversation(conversationId, false)
    }

    /**
     * Returns all session state to Idle; settings, errorText, pendingResume, quickSheet, upload,
     * epoch and serverStopped are left untouched.
     */
    private fun reset() {
        stopLoops()
        capture = null
        releaseAudio(false)
        queue.clear()
        backlog = 0
        recording = null
        live = null
        phase = Phase.Idle
        notice = null
        noSignal = false
        backlogPaused = false
        interruptionPaused = false
        wakeUpload = false
        elapsedMs = 0
        levels = List(40) { 0f }
    }

    private fun releaseAudio(keepService: Boolean) {
        // Always lowers the capture flag; with keepService the foreground service keeps running
        // through the upload wait.
        MusicPlaybackService.captureActive = false
        if (!keepService) {
            appContext?.let { LiveRecordingService.stop(it) }
        }
    }

    private fun syncNotification() {
        // Nothing is posted once Idle, so a late call cannot bring back a stopped notification.
        if (phase == Phase.Idle) return
        LiveRecordingService.update(
            LiveRecordingService.Snapshot(
                "录音转写中",
                LiveRecordingService.label(
                    phase == Phase.Paused,
                    phase == Phase.Finishing,
                    backlog,
                ),
                phase != Phase.Recording,
                elapsedMs,
                System.currentTimeMillis(),
                phase == Phase.Finishing,
            ),
        )
    }

    /** Refreshes [cid]; with [open], switches to it when another conversation is shown. */
    internal suspend fun noteConversation(cid: String, open: Boolean) {
        val s = store ?: return
        // Without open, or when the conversation is already shown, it only refreshes; otherwise it
        // opens it and refreshes the thread list.
        if (!open || s.conversationId == cid) {
            s.onTaskCompleted(cid)
        } else {
            s.openConversation(cid)
            s.refreshConversations()
        }
    }

    internal fun followFullSummary(id: String, conversationId: String?) {
        // The callback is set again on each call; it is the same handler every time.
        follower.onSettled = { done -> fullSummarySettled(done) }
        follower.follow(id, conversationId)
    }

    internal suspend fun fullSummarySettled(done: LiveSummaryFollow.Settled) {
        Log.i(TAG, "recording ${done.id} settled ${done.status}, refreshing conversation")
        // Only an imported upload whose recording just settled is updated; its conversation id
        // comes from the settled result, the upload, or a list lookup as a last resort.
        if (upload?.recordingId == done.id) {
            val cid = done.conversationId ?: upload?.conversationId ?: withContext(Dispatchers.IO) {
                runCatching {
                    RecordingApi.list().firstOrNull { it.id == done.id }?.conversationId
                }.getOrNull()
            }
            // Checked again since the upload may have been dismissed or replaced during the
            // lookup.
            if (upload?.recordingId == done.id) {
                upload = upload?.copy(conversationId = cid, settledStatus = done.status)
            }
        }
        val s = store ?: return
        val busy = s.streaming || s.recovering
        val streamingMessage = s.messages.any { it.streaming }
        // The plan picks refreshing now, refreshing after the current turn, or refreshing only the
        // thread list, from the settled and open conversation and whether the store is busy.
        when (LiveRecordingRefresh.plan(done.conversationId, s.conversationId, busy, streamingMessage)) {
            LiveRecordingRefresh.Plan.RefreshNow -> s.onTaskCompleted(done.conversationId!!)
            LiveRecordingRefresh.Plan.AfterTurn -> {
                // Refresh the open conversation once its current turn ends.
                done.conversationId?.let { deferredRefresh.add(it) }
                s.refreshConversations()
            }
            LiveRecordingRefresh.Plan.ThreadsOnly -> s.refreshConversations()
        }
    }

    /**
     * Meant to run when a turn ends; it refreshes only the open conversation and only when the
     * store is not streaming or recovering, and leaves other ids queued.
     */
    fun flushDeferredRefresh() {
        val s = store ?: return
        val cid = s.conversationId ?: return
        if (cid in deferredRefresh && !s.streaming && !s.recovering) {
            deferredRefresh.remove(cid)
            s.onTaskCompleted(cid)
        }
    }

    private suspend fun probeRecording(id: String): LiveSummaryFollow.Probe = withContext(Dispatchers.IO) {
        // Fully qualified to call the top-level function of the same name rather than this method
        // itself.
        vip.goldclaw.clawdesk.recording.probeRecording(id)
    }

    /** Imports an audio file: checks its size, copies it to the cache and uploads it. */
    fun importFile(context: Context, uri: Uri) {
        val current = upload
        // Only one import at a time; a new one may start once the last is done or failed.
        if (current != null && !current.done && current.error == null) return
        errorText = null
        val resolver = context.contentResolver
        var name = "录音"
        var size = -1L
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.takeIf { it.isNotBlank() }?.let { name = it }
                    // Size stays -1 when the provider does not report it, and the size check is
                    // then skipped.
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        if (size >= 0L) {
            val problem = RecordingUploadPlan.sizeProblem(size, uploadMaxBytes)
            if (problem != null) {
                upload = UploadState(name, 0.0, error = problem)
                return
            }
        }
        // Empty when the name has no dot; example: "a.m4a" → "m4a", while a name with no dot gives
        // a cached file ending in .bin.
        val ext = name.substringAfterLast('.', "")
        val mime = RecordingUploadPlan.mime(ext, resolver.getType(uri))
        upload = UploadState(name, 0.0)
        val requestEpoch = epoch
        importCancelled = false
        val requestKey = RecordingUploadPlan.requestKey()
        val dir = File(context.cacheDir, "rec-import")
        dir.mkdirs()
        val file = File(dir, "rec-import-" + UUID.randomUUID() + "." + ext.ifEmpty { "bin" })
        importJob = scope.launch { importFileTask(requestEpoch, resolver, uri, file, Ref.ObjectRef<String>().apply { element = name }, mime, requestKey) }
    }

    fun cancelUpload() {
        importCancelled = true
        importJob?.cancel()
        importJob = null
        upload = null
    }

    fun dismissUpload() {
        val current = upload
        // An upload in progress without an error stays; a done or failed one is cleared.
        if (current == null || !current.done) {
            if (upload?.error == null) return
        }
        upload = null
    }

    fun openConversation(cid: String) {
        val s = store ?: return
        if (s.conversationId == cid) return
        scope.launch { s.openConversation(cid) }
    }

    fun takeIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra("open_live_recording", false)) {
            // The extra is removed so the same intent does not reopen the page again.
            intent.removeExtra("open_live_recording")
            if (isActive) pageOpen = true
        }
    }

    /** Fills frozen sample state for UI previews; disables all network work. */
    private fun debugFillPreview(mode: String) {
        previewMode = true
        settings = LiveRecSettings(true, true, 2000, 640000, 16000, false, "preview", null, null, null, 10.0)
        // entry shows only settings, pending shows the resume card, quick and quicknosound show
        // the summary sheet, and any other mode shows the recording page.
        if (mode == "entry") return
        if (mode == "pending") {
            pendingResume = LiveRecDTO(
                "pending", "新录音", "recording", null, null,
                LiveRecDTO.Live(30, null, null, null, null, "mic", "android", null, null, 61000),
            )
            return
        }
        if (mode != "quick" && mode != "quicknosound") {
            recording = LiveRecDTO(
                "preview", "新录音 2", "recording", null, null,
                LiveRecDTO.Live(92, null, null, null, null, "mic", "android", null, null, 183000),
            )
            phase = if (mode == "paused") Phase.Paused else Phase.Recording
            elapsedMs = 183000
            noSignal = mode == "nosignal"
            // A fixed wave between 0.15 and 0.75, with every seventh bar scaled to 0.4; bar 0
            // gives 0.15.
            levels = List(40) { i ->
                (abs(sin(i * 0.45)) * 0.6 * (if (i % 7 == 0) 0.4 else 1.0) + 0.15).toFloat()
            }
            if (mode == "paused") {
                notice = "来电或其他应用占用了麦克风,录音已自动暂停(已录的都在)"
            }
            pageOpen = true
            if (mode == "empty") {
                live = LiveState(
                    1, false, "recording", 8000, 4,
                    LiveCaptions(emptyList(), 0, emptyList()),
                    null, null,
                )
                elapsedMs = 8000
                return
            }
            val segments = listOf(
                LiveSegment(0, 1, 0, 5400, "我们今天主要对一下录音转写这块的功能和数据规则。"),
                LiveSegment(1, 1, 5400, 11000, "先说免打字确认,用户说完以后自动成单,不用再点一次。"),
                LiveSegment(2, 2, 11200, 19800, "那出错了怎么办?比如识别把金额听错了,用户要能撤回。"),
                LiveSegment(3, 1, 20100, 27500, "撤回保留,三十秒内都可以撤。另外原始录音保留七天,逐字稿和纪要一直留着。"),
                LiveSegment(4, 3, 28000, 36000, "七天够了。我这边周五前把交互稿出出来,大家看一下。"),
                LiveSegment(5, 2, 160000, 176000, "那就这么定,下周一评审。"),
            )
            live = LiveState(
                12, false, "recording", 183000, 92,
                LiveCaptions(
                    segments,
                    176000,
                    listOf(LiveSpeaker(1, "说话人1"), LiveSpeaker(2, "说话人2"), LiveSpeaker(3, "说话人3")),
                ),
                LiveSummary(
                    listOf(
                        LiveSummary.Topic(
                            "功能与数据规则",
                            listOf(
                                LiveSummary.Point("免打字确认", "用户说完自动成单,不用再点确认"),
                                LiveSummary.Point("说话人1", "说话人1 表示识别出错 30 秒内可撤回"),
                            ),
                        ),
                        LiveSummary.Topic(
                            "数据保留",
                            listOf(
                                LiveSummary.Point("原始录音", "保留 7 天后自动删除"),
                                LiveSummary.Point("逐字稿与纪要", "长期保留,可随时删除"),
                            ),
                        ),
                        LiveSummary.Topic(
                            "排期",
                            listOf(LiveSummary.Point("交互稿", "说话人3 周五前出,下周一评审")),
                        ),
                    ),
                    listOf(
                        LiveSummary.Now(90000, "说话人1 说明录音与逐字稿的保留期限"),
                        LiveSummary.Now(150000, "双方确认下周一评审交互稿"),
                    ),
                    null,
                ),
                null,
            )
            return
        }
        quickSheet = if (mode == "quicknosound") {
            QuickSheet(
                "preview", "新录音 2", 35000,
                noSoundText = "这次没有录到声音(麦克风可能没开或被静音),纪要会是空的。请检查麦克风后重新录。",
            )
        } else {
            QuickSheet(
                "preview", "产品功能与规则事项确认", 397000,
                "双方确认了**免打字确认**与数据规则的边界,约定下周给出原型。\n\n- **免打字确认**:语音说完自动成单,出错可撤回\n- **数据规则**:原始录音保留 7 天,逐字稿长期保留\n- **下一步**:说话人2 周五前出交互稿",
            )
        }
    }

    val isPreview: Boolean
        get() = previewMode

    /**
     * Idle is the only phase in which begin, resume and finishPending are accepted.
     */
    enum class Phase {
        Idle,
        Starting,
        Recording,
        Paused,
        Finishing,
    }

    /**
     * The summary sheet shown after a finish; text stays null until the quick summary arrives, and
     * timedOut marks that waitQuickSummary gave up.
     */
    data class QuickSheet(
        val id: String,
        val title: String,
        val durationMs: Int,
        val text: String? = null,
        val timedOut: Boolean = false,
        val conversationId: String? = null,
        val noSoundText: String? = null,
    )

    /**
     * Progress of a file import; done or a non-null error lets a new import start, and recordingId
     * links it to fullSummarySettled.
     */
    data class UploadState(
        val fileName: String,
        val progress: Double,
        val done: Boolean = false,
        val error: String? = null,
        val recordingId: String? = null,
        val conversationId: String? = null,
        val settledStatus: String? = null,
    )
}
