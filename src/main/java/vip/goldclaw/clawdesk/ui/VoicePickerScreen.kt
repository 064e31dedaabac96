/*
 * Shows the server's TTS voices grouped by gender and lets the user pick one or hear a sample
 * sentence in it. VoicePickerScreen loads the list once on IO and owns all state holders. It
 * passes them down through VoiceSection to each VoiceRow, whose two click targets call pickVoice
 * and previewVoice. pickVoice writes Prefs at once and saves to the server after a debounce in a
 * screen-independent scope. previewVoice fetches one clip per voice, caches it in previewNotes and
 * plays it under a per-voice owner tag. When the screen is disposed, any in-flight preview is
 * cancelled and the cached clip files are deleted.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.voice.VoiceNote
import vip.goldclaw.clawdesk.voice.VoicePlayer

/**
 * Prefix for the VoicePlayer owner tag. A row compares the owner with PREVIEW_OWNER + id to see
 * whether its own clip is playing. onDispose uses startsWith to tell any preview apart from other
 * playback.
 */
private const val PREVIEW_OWNER = "voice-preview:"

// Saving runs outside the screen's scope so it still finishes after leaving the picker.
private var saveJob: Job? = null
/**
 * The SupervisorJob keeps one failed save from cancelling the scope for later saves. saveJob holds
 * the latest pending save so that pickVoice can cancel it.
 */
private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Entry composable for the picker. It holds all shared state and hands each holder, not its value,
 * to the rows so they can write back to it.
 */
@Composable
fun VoicePickerScreen(store: AppStore, onPicked: (String) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val voices = remember { mutableStateOf<List<Api.CallVoice>>(emptyList()) }
    val defId = remember { mutableStateOf("") }
    // Starts from the stored voice so the saved choice shows as checked. An empty id selects the
    // platform-default row.
    val chosenId = remember { mutableStateOf(Prefs.ttsVoiceId) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Id of the voice whose clip is being fetched, or null when no fetch is running. It disables
    // the other rows' preview buttons and shows this row's spinner.
    val previewing = remember { mutableStateOf<String?>(null) }
    val previewJob = remember { mutableStateOf<Job?>(null) }
    // A one-slot array, so previewNote can store its in-flight Call here and onDispose can
    // cancel it.
    val previewCall = remember { arrayOfNulls<Call>(1) }
    // Maps a voice id to its synthesized clip, so a second tap on the same row toggles playback
    // without another request.
    val previewNotes = remember { mutableStateMapOf<String, VoiceNote>() }
    // The sample sentence embeds store.agentName, so the preview speaks the agent's own name.
    val sampleText = "你好，我是" + store.agentName + "，以后就由我来陪着你啦。"
    // Runs once when the screen enters composition. Loading is cleared on both success and
    // failure; an ApiError supplies its own message, and any other failure falls back to a fixed
    // text.
    LaunchedEffect(Unit) {
        val result = withContext(Dispatchers.IO) { loadTtsVoices() }
        result.onSuccess { (list, server) ->
            voices.value = list
            defId.value = server
        }
        result.onFailure { e ->
            loadError.value = (e as? ApiError)?.message ?: "加载失败"
        }
        loading.value = false
    }
    // The Call is cancelled before the job so a blocking request in previewNote stops as well.
    // Playback is stopped only when the owner is a preview, so other audio keeps playing. The clip
    // files exist only for this screen, so they are deleted.
    DisposableEffect(Unit) {
        onDispose {
            previewCall[0]?.cancel()
            previewJob.value?.cancel()
            if (VoicePlayer.playingOwner?.startsWith(PREVIEW_OWNER) == true) {
                VoicePlayer.stop()
            }
            previewNotes.values.forEach { File(it.path).delete() }
            previewNotes.clear()
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
    ) {
        // An empty list shows loadError or a fallback text, and this also covers a successful load
        // that returned no voices.
        when {
            loading.value -> {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    ClawSpinner(modifier = Modifier.size(22.dp))
                }
            }

            voices.value.isEmpty() -> {
                Text(
                    loadError.value ?: "暂时拿不到音色列表",
                    color = ink3(),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(20.dp),
                )
            }

            else -> {
                Spacer(Modifier.height(8.dp))
                // The default row uses the empty id, which pickVoice stores with an empty label.
                VoiceRow(
                    onPicked, haptic, chosenId, scope, sampleText, previewCall,
                    previewing, previewNotes, loadError, previewJob, "", "默认", "平台当前默认音色",
                )
                Text(
                    "语音回复和语音通话都用这个音色;通话从下一次开始生效。", color = ink3(), fontSize = 12.sp,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 2.dp),
                )
                // previewVoice writes its failures into the same loadError state, so preview
                // errors appear here above the sections.
                loadError.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 6.dp))
                }
                // Only the genders female, male and other get a section, so a voice with any other
                // gender value is not listed.
                VoiceSection(
                    voices, onPicked, haptic, chosenId, scope, sampleText, previewCall,
                    previewing, previewNotes, loadError, previewJob, "女声", "female",
                )
                VoiceSection(
                    voices, onPicked, haptic, chosenId, scope, sampleText, previewCall,
                    previewing, previewNotes, loadError, previewJob, "男声", "male",
                )
                VoiceSection(
                    voices, onPicked, haptic, chosenId, scope, sampleText, previewCall,
                    previewing, previewNotes, loadError, previewJob, "其它", "other",
                )
            }
        }
    }
}

/**
 * Does nothing at all, not even changing the selection, when no followup session can be captured.
 * The same id and label go to both the TTS prefs and the call prefs. Local state changes at once,
 * while the server save waits 400 ms: picking A and then B within that window cancels A's save, so
 * only B is sent. Save failures are swallowed by runCatching.
 */
private fun pickVoice(
    onPicked: (String) -> Unit,
    haptic: HapticFeedback,
    chosenId: MutableState<String>,
    id: String,
    name: String,
) {
    val session = Api.captureFollowupSession() ?: return
    chosenId.value = id
    // The platform default voice is stored with an empty name.
    val label = if (id.isEmpty()) "" else name
    Prefs.ttsVoiceId = id
    Prefs.ttsVoiceName = label
    Prefs.callVoiceId = id
    Prefs.callVoiceName = label
    // The callback gets the stored label, so the default voice reports an empty string.
    onPicked(label)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    saveJob?.cancel()
    saveJob = saveScope.launch {
        // Debounce quick successive picks before saving to the server.
        delay(400L)
        withContext(Dispatchers.IO) { runCatching { Api.saveCallVoice(id, session) } }
    }
}

/**
 * Has three paths. A cached clip is toggled. A tap while another clip is loading is ignored.
 * Otherwise the sample is fetched with a session captured now, then cached and played.
 */
private fun previewVoice(
    previewNotes: SnapshotStateMap<String, VoiceNote>,
    scope: CoroutineScope,
    loadError: MutableState<String?>,
    previewing: MutableState<String?>,
    previewCall: Array<Call?>,
    sampleText: String,
    previewJob: MutableState<Job?>,
    id: String,
) {
    val owner = PREVIEW_OWNER + id
    val cached = previewNotes[id]
    if (cached != null) {
        // When toggle returns false, the cached clip is evicted and its file deleted, so the next
        // tap fetches it again.
        if (!VoicePlayer.toggle(cached, owner = owner)) {
            previewNotes.remove(id)
            File(cached.path).delete()
            loadError.value = "试听失败，请重试"
        }
        return
    }
    // Matches the enabled rule in VoiceRow, so only one clip loads at a time.
    if (previewing.value != null) return
    val session = Api.captureFollowupSession() ?: return
    // Stops whatever is playing before the load starts, so the new clip does not overlap it.
    VoicePlayer.stop()
    previewing.value = id
    loadError.value = null
    previewJob.value = scope.launch {
        val result = withContext(Dispatchers.IO) { previewNote(sampleText, id, session, previewCall) }
        // Both slots are cleared before the session check, so the spinner goes away even when the
        // clip is dropped or the request failed.
        previewCall[0] = null
        previewing.value = null
        // A stale session means the account changed meanwhile; drop the clip.
        if (!Api.isSessionCurrent(session)) {
            result.getOrNull()?.let { File(it.path).delete() }
            return@launch
        }
        result.onSuccess { note ->
            previewNotes[id] = note
            VoicePlayer.toggle(note, owner = owner)
        }
        result.onFailure { e ->
            if (e !is CancellationException) {
                loadError.value = (e as? ApiError)?.message ?: "试听失败，请重试"
            }
        }
    }
}

/**
 * Tapping anywhere on the row picks the voice, while the round button on the right only previews
 * it.
 */
@Composable
private fun VoiceRow(
    onPicked: (String) -> Unit,
    haptic: HapticFeedback,
    chosenId: MutableState<String>,
    scope: CoroutineScope,
    sampleText: String,
    previewCall: Array<Call?>,
    previewing: MutableState<String?>,
    previewNotes: SnapshotStateMap<String, VoiceNote>,
    loadError: MutableState<String?>,
    previewJob: MutableState<Job?>,
    id: String,
    name: String,
    description: String,
) {
    val selected = chosenId.value == id
    // True only when the player's current owner is this row's tag, which switches the button
    // between play and stop.
    val playing = VoicePlayer.playingOwner == PREVIEW_OWNER + id
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { pickVoice(onPicked, haptic, chosenId, id, name) }
            .padding(start = 20.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = if (selected) "已选" else null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary else ink3(),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, fontSize = 16.sp)
            Text(
                description, color = ink3(), fontSize = 12.5.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Only one preview may load at a time.
        val enabled = previewing.value == null || previewing.value == id
        // The outer 44 dp box is the touch target and the inner 36 dp circle is the visible
        // button.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled, onClickLabel = if (playing) "停止试听" else "试听") {
                    previewVoice(previewNotes, scope, loadError, previewing, previewCall, sampleText, previewJob, id)
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // This row's loading spinner takes the place of the play or stop icon.
                if (previewing.value == id) {
                    ClawSpinner(modifier = Modifier.size(16.dp))
                } else {
                    Icon(
                        if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "停止试听" else "试听",
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/**
 * Renders nothing, not even the title, when no voice has this gender.
 */
@Composable
private fun VoiceSection(
    voices: MutableState<List<Api.CallVoice>>,
    onPicked: (String) -> Unit,
    haptic: HapticFeedback,
    chosenId: MutableState<String>,
    scope: CoroutineScope,
    sampleText: String,
    previewCall: Array<Call?>,
    previewing: MutableState<String?>,
    previewNotes: SnapshotStateMap<String, VoiceNote>,
    loadError: MutableState<String?>,
    previewJob: MutableState<Job?>,
    title: String,
    gender: String,
) {
    val list = voices.value.filter { it.gender == gender }
    if (list.isEmpty()) return
    SectionTitle(title)
    list.forEachIndexed { index, voice ->
        if (index > 0) {
            // Dividers go only between rows. The 54 dp inset is the row's 20 dp start padding plus
            // the 22 dp icon plus the 12 dp spacer, so the line starts under the name text.
            HorizontalDivider(
                Modifier.padding(start = 54.dp),
                color = MaterialTheme.colorScheme.outline,
            )
        }
        VoiceRow(
            onPicked, haptic, chosenId, scope, sampleText, previewCall,
            previewing, previewNotes, loadError, previewJob, voice.id, voice.name, voice.description,
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 20.dp, top = 22.dp, bottom = 6.dp),
    )
}

// Entry points of the row click handlers (VoicePickerPickAction / VoicePickerPreviewAction), which
// hold their captured values with erased types.
@Suppress("UNCHECKED_CAST")
internal fun onVoicePicked(
    id: String,
    name: String,
    onPick: Function1<*, *>,
    haptic: HapticFeedback,
    selectedState: MutableState<*>,
): Any? = pickVoice(onPick as (String) -> Unit, haptic, selectedState as MutableState<String>, id, name)

/**
 * Reorders the arguments into previewVoice's order, so messageState becomes loadError. The casts
 * are unchecked, so a holder of the wrong type fails only when it is read or written.
 */
@Suppress("UNCHECKED_CAST")
internal fun onVoicePreview(
    id: String,
    notes: SnapshotStateMap<*, *>,
    scope: CoroutineScope,
    previewingState: MutableState<*>,
    previewJobState: MutableState<*>,
    previewCall: Array<Call?>,
    sample: String,
    messageState: MutableState<*>,
): Any? = previewVoice(
    notes as SnapshotStateMap<String, VoiceNote>, scope, messageState as MutableState<String?>,
    previewingState as MutableState<String?>, previewCall, sample, previewJobState as MutableState<Job?>, id,
)
