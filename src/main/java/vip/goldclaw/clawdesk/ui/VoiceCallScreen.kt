/*
 * Runs a full-screen live voice call and shows its state, driven by a remembered VoiceCallEngine.
 * A microphone permission check comes first and returns early, so no engine is built without the
 * permission. Once allowed, a DisposableEffect starts the call and hands a hang-up hook to
 * VoiceCallService, and onDispose ends the call. Each composition reads the engine's phase, mute
 * flag, mic level, captions, reply flag and photo state to draw the orb or caption view, the
 * bottom indicator and the controls. Photos go through onPhoto to the camera or the picker, then
 * through sendBytes to engine.sendPhoto. engine.cameraOpen is set true before any launcher runs
 * and set back to false in every result callback.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.ClosedCaption as OutlinedClosedCaption
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.KeepAwake
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.R
import vip.goldclaw.clawdesk.voice.VoiceCallEngine
import vip.goldclaw.clawdesk.voice.VoiceCallService

/** 实时语音通话全屏。permissionWall:没麦克风权限不建通话。 */
@Composable
fun VoiceCallScreen(
    agentName: String,
    continueConversationId: String?,
    onClose: (String?) -> Unit,
) {
    val context = LocalContext.current
    // Starts from the live permission check. It is remembered, not saved, so after the Activity is
    // recreated it is checked again.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Writing the result into granted recomposes the screen. A grant moves past the wall below,
    // and a refusal leaves the wall showing.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted = it }
    // The Unit key asks once each time the screen enters composition. After a refusal the wall
    // stays up with no new prompt until the screen is left and reopened.
    LaunchedEffect(Unit) {
        if (!granted) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Returning here skips every remember and effect below, so the engine and its DisposableEffect
    // only come into being once granted turns true.
    if (!granted) {
        // No call was ever started at this point, so there is no conversation id to pass back.
        PermissionWall { onClose(null) }
        return
    }

    // Built once per stay in composition. The conversation to continue is set on it before the
    // effect below calls start, so start already sees it.
    val engine = remember {
        VoiceCallEngine(context).also { it.continueConversationId = continueConversationId }
    }
    // 进入时建通话、进 call mode、把挂断控制交给服务;离开时在 onDispose 里拆通话
    val onCloseCurrent = rememberUpdatedState(onClose)
    // The Unit key means start, call mode and the service controls run exactly once. They run
    // after the engine exists, in this order.
    DisposableEffect(Unit) {
        engine.start(agentName)
        KeepAwake.inCall = true
        VoiceCallService.controls = (
            object : VoiceCallService.Controls {
                override fun toggleMute() = engine.toggleMute()
                // The id is read before hangUp, in the same order as the red button below, so the
                // value handed to onClose is the one the call held before teardown.
                override fun hangUp() {
                    val conv = engine.serverConversationId
                    engine.hangUp()
                    // The object lives as long as the effect and would otherwise keep the first
                    // onClose. Reading the updated state always calls the latest lambda.
                    onCloseCurrent.value(conv)
                }
            }
        )
        // Ends the call whenever the screen leaves composition. This also runs after the hang-up
        // button or the service has already called hangUp.
        VoiceCallDisposeEffect(engine)
    }

    // 通话进行中返回键 = 退到后台保持通话(activity.moveTaskToBack),不结束通话
    val active =
        engine.phase != VoiceCallEngine.Phase.Ended && engine.phase != VoiceCallEngine.Phase.Failed
    // The two handlers below have opposite conditions, so exactly one is enabled at a time. If the
    // context is not an Activity, the back press is consumed and nothing happens.
    BackHandler(enabled = active) { (context as? Activity)?.moveTaskToBack(true) }
    // 终态(已挂断/出错)的返回键 = 关掉页面
    BackHandler(enabled = !active) { onClose(engine.serverConversationId) }

    // Tied to this composition, so photo reads and sends started through sendBytes are cancelled
    // when the screen goes away.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Seeded from Prefs and written back when toggled, so the next call opens in the same view.
    var captions by remember { mutableStateOf(Prefs.callCaptions) }
    // Decoded once, on the composing thread. A missing or unreadable file gives null through
    // decodeFile or runCatching, and Orb then shows the brand mark.
    val avatar = remember {
        runCatching { BitmapFactory.decodeFile(Prefs.avatarFile.path)?.asImageBitmap() }.getOrNull()
    }
    // 拍照的中间态要活过 Activity 重建(拍照时可能让位给相机 app),存文件路径而不是 Uri
    var pendingPhotoPath by rememberSaveable { mutableStateOf<String?>(null) }

    // cameraOpen is cleared before anything else. The saved path is taken and reset so it is not
    // reused. A cancelled or empty capture deletes whatever file exists at that path, and a
    // capture with content is read off the main thread and sent.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        engine.cameraOpen = false
        val path = pendingPhotoPath
        val file = path?.let(::File)
        pendingPhotoPath = null
        if (ok && file != null && file.exists() && file.length() > 0) {
            sendBytes(scope, engine) { file.readBytes() }
        } else file?.delete()
    }
    // A cancelled pick gives a null uri and nothing is sent. If openInputStream returns null,
    // sendBytes receives null and skips the send.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        engine.cameraOpen = false
        uri?.let { sendBytes(scope, engine) { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } } }
    }
    // Only reached from onPhoto when the camera permission was missing. A refusal just clears
    // cameraOpen and does not fall back to the picker.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) launchCamera(context, engine, takePicture, pickPhoto) { pendingPhotoPath = it }
        else engine.cameraOpen = false
    }
    // Picks the route: no camera hardware goes to the picker, a granted camera goes straight to
    // capture, and otherwise the permission is requested first. cameraOpen is set before any of
    // them launches.
    fun onPhoto() {
        val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        engine.cameraOpen = true
        if (!hasCamera) {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera(context, engine, takePicture, pickPhoto) { pendingPhotoPath = it }
        } else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    val accent = MaterialTheme.colorScheme.primary
    val dark = LocalAppDark.current
    // t runs 0 to 1 to 0, 1600ms each way. The same value drives the orb rings and the idle dots,
    // so they pulse in step.
    val transition = rememberInfiniteTransition(label = "call-pulse")
    val t by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    // capFade reaches 1 or 0 over 200ms when captions toggle, and it scales the halo alpha below.
    val capFade by animateFloatAsState(if (captions) 1f else 0f, tween(200), label = "blob")
    val density = LocalDensity.current
    // drawBehind comes before the bar paddings in the modifier chain, so the halo is drawn over
    // the full screen, including the area under the system bars.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .drawBehind {
                // 转写视图的底部光晕:accent 径向渐变,随字幕开关淡入淡出
                if (capFade > 0f) {
                    // The glow centre sits 40dp below the screen middle with a 300dp radius. In
                    // dark theme, halfway through the fade, the inner alpha is 0.20 × 0.5 = 0.10.
                    val center = Offset(size.width / 2f, size.height / 2f + with(density) { 40.dp.toPx() })
                    val radius = with(density) { 300.dp.toPx() }
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(accent.copy(alpha = (if (dark) 0.20f else 0.16f) * capFade), Color.Transparent),
                            center = center,
                            radius = radius,
                        ),
                        radius = radius,
                        center = center,
                    )
                }
            }
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // 顶栏:居中标题+状态,右端透明字幕 toggle
            Box(Modifier.fillMaxWidth().padding(top = 24.dp)) {
                // The 64dp side padding keeps a long title clear of the caption toggle, which
                // takes 16dp end padding plus up to 48dp of minimum touch size, for 64dp in total.
                Column(
                    Modifier.align(Alignment.Center).padding(horizontal = 64.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A blank agent name falls back to a fixed display name.
                    Text(
                        agentName.ifBlank { "钳多多" },
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Two lines leave room for engine error text. Only the Failed phase switches
                    // the colour to error.
                    Text(
                        statusLine(engine),
                        fontSize = 14.sp,
                        color = if (engine.phase == VoiceCallEngine.Phase.Failed)
                            MaterialTheme.colorScheme.error else ink3(),
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 16.dp)
                        .minimumInteractiveComponentSize()
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The local state flips first so the icon and view update at once.
                            // Prefs then stores the new value for later calls.
                            captions = !captions
                            Prefs.callCaptions = captions
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        .semantics { contentDescription = if (captions) "关闭字幕" else "显示字幕" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (captions) Icons.Filled.ClosedCaption else Icons.Outlined.OutlinedClosedCaption,
                        null,
                        Modifier.size(24.dp),
                        tint = if (captions) accent else ink3(),
                    )
                }
            }

            // 中央区:字幕流 / 呼吸球
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Captions and the orb replace each other in the weighted middle area; they are
                // never shown together.
                if (captions) {
                    Captions(engine, Modifier.fillMaxSize().padding(horizontal = 28.dp).padding(top = 18.dp))
                } else {
                    Orb(engine, avatar, t, Modifier.align(Alignment.Center))
                }
            }

            // 底部替换指示(点阵 / 停止方块)
            BottomIndicator(engine, t, Modifier.fillMaxWidth().height(74.dp))
            Spacer(Modifier.height(10.dp))

            // 控制行:麦克风 / 拍照 / 挂断(红)
            Row(
                horizontalArrangement = Arrangement.spacedBy(38.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While muted, the button shows a white icon on an orange fill, and the label
                // reads as a status instead of an action.
                ControlButton(
                    if (engine.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    if (engine.muted) "已静音" else "静音",
                    if (engine.muted) Color.White else MaterialTheme.colorScheme.onBackground,
                    if (engine.muted) Color(0xFFFF9500) else fill2(),
                ) { engine.toggleMute() }
                // Read once so the icon, label, enabled flag and spinner below all agree within
                // one composition.
                val state = engine.photoState
                ControlButton(
                    when (state) {
                        VoiceCallEngine.PhotoState.Uploading -> Icons.Filled.ArrowCircleUp
                        // Sent and Looking share one icon and differ only in their label.
                        VoiceCallEngine.PhotoState.Sent, VoiceCallEngine.PhotoState.Looking -> Icons.Filled.Visibility
                        VoiceCallEngine.PhotoState.Failed -> Icons.Filled.Warning
                        VoiceCallEngine.PhotoState.Idle -> Icons.Filled.PhotoCamera
                    },
                    when (state) {
                        VoiceCallEngine.PhotoState.Uploading -> "上传中"
                        VoiceCallEngine.PhotoState.Sent -> "已发送"
                        VoiceCallEngine.PhotoState.Looking -> "正在看"
                        VoiceCallEngine.PhotoState.Failed -> "没发出去"
                        VoiceCallEngine.PhotoState.Idle -> "拍照"
                    },
                    MaterialTheme.colorScheme.onBackground,
                    fill2(),
                    enabled = state != VoiceCallEngine.PhotoState.Uploading &&
                        state != VoiceCallEngine.PhotoState.Looking &&
                        engine.phase != VoiceCallEngine.Phase.Connecting &&
                        engine.phase != VoiceCallEngine.Phase.Failed,
                    loading = state == VoiceCallEngine.PhotoState.Uploading ||
                        state == VoiceCallEngine.PhotoState.Looking,
                ) { onPhoto() }
                // Takes the id before hangUp, then closes. onDispose calls hangUp again once the
                // parent removes the screen.
                ControlButton(
                    Icons.Filled.CallEnd, "挂断", Color.White, Color(0xFFFF3B30),
                ) {
                    val conv = engine.serverConversationId
                    engine.hangUp()
                    onClose(conv)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The bottom padding here, together with the navigation bar padding on the outer Box,
            // keeps the notice above the system bar.
            AiGeneratedNotice(Modifier.padding(bottom = 24.dp))
        }
    }
}

/**
 * Shown in place of the call when microphone access is refused. It only offers a way back.
 */
@Composable
private fun PermissionWall(onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("需要麦克风权限才能通话", fontSize = 16.sp)
        Text(
            "在系统设置里允许「钳多多」使用麦克风后再试",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // The caller's lambda turns this into onClose(null).
        TextButton(onClick = onClose) { Text("返回") }
    }
}

/**
 * The when is an expression without an else, so it covers all six phases, and adding a phase would
 * fail to compile here. Listening shows the mute status while muted, and Failed prefers the
 * engine's own error text.
 */
private fun statusLine(engine: VoiceCallEngine): String = when (engine.phase) {
    VoiceCallEngine.Phase.Connecting -> "正在接通…"
    VoiceCallEngine.Phase.Listening -> if (engine.muted) "已静音" else "正在听,说吧"
    VoiceCallEngine.Phase.Thinking -> "正在想…"
    VoiceCallEngine.Phase.Speaking -> "正在说"
    VoiceCallEngine.Phase.Ended -> "已挂断"
    VoiceCallEngine.Phase.Failed -> engine.errorText ?: "通话失败"
}

/** 呼吸球:光晕双环 + 随音量弹跳 + 头像。点一下打断它。 */
@Composable
private fun Orb(engine: VoiceCallEngine, avatar: ImageBitmap?, t: Float, modifier: Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    val connecting = engine.phase == VoiceCallEngine.Phase.Connecting
    val speaking = engine.phase == VoiceCallEngine.Phase.Speaking
    // Follows micLevel only while listening and eases to 0 in any other phase. The 120ms tween
    // smooths jumps between level readings.
    val mouth by animateFloatAsState(
        if (engine.phase == VoiceCallEngine.Phase.Listening) engine.micLevel else 0f,
        tween(120), label = "level",
    )
    // Dims the middle ring to 0.35 while connecting and eases it back to full over 300ms.
    val fade by animateFloatAsState(if (connecting) 0.35f else 1f, tween(300), label = "core")
    val interaction = remember { MutableInteractionSource() }
    // The whole 212dp area calls engine.interrupt() on tap. indication = null removes the ripple,
    // so the orb gives no visual press feedback.
    Box(
        modifier
            .size(212.dp)
            .clickable(interactionSource = interaction, indication = null) { engine.interrupt() }
            .semantics { contentDescription = "点一下打断它" },
        contentAlignment = Alignment.Center,
    ) {
        // 外环 212×212
        Box(Modifier.size(212.dp).scale(0.94f + 0.12f * t).clip(CircleShape).background(accent.copy(alpha = 0.14f)))
        // 中环 148×148 + 随音量弹跳(说话时加一点呼吸)
        Box(
            Modifier
                .size(148.dp)
                .scale(1f + 0.35f * mouth + if (speaking) 0.05f * t else 0f)
                .alpha(fade)
                .clip(CircleShape)
                .background(accent.copy(alpha = if (speaking) 0.9f else 0.75f)),
        )
        // 头像圆 138×138;没有头像时用品牌图标
        if (avatar != null) {
            // At 138dp inside the 148dp ring, a 5dp coloured band stays visible around the avatar.
            // It is half transparent while connecting.
            Image(
                avatar, null,
                Modifier.size(138.dp).clip(CircleShape).alpha(if (connecting) 0.5f else 1f),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback mark is smaller, at 92dp, so more of the ring shows around it. It is
            // not dimmed during connecting.
            Image(
                painterResource(R.drawable.brand_mark), null,
                Modifier.size(92.dp),
            )
        }
    }
}

/**
 * 转写视图:只显示非空字幕行,纯文字流,有新内容时滚到最后一行。顶部 24dp 渐隐蒙版。
 */
@Composable
private fun Captions(engine: VoiceCallEngine, modifier: Modifier) {
    val listState = rememberLazyListState()
    // Filtered on every composition, so list indices and the scroll target below count only
    // non-empty lines.
    val lines = engine.captions.filter { it.text.isNotEmpty() }
    val tail = lines.lastOrNull()?.text
    // Keying on both the size and the last line's text scrolls both for a new line and for a last
    // line that is still growing.
    LaunchedEffect(lines.size, tail) {
        // The huge offset asks for a position far past the item's start. The list stops at its
        // end, so a tall last line is shown down to its bottom.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1, Int.MAX_VALUE / 2)
    }
    val density = LocalDensity.current
    val fade = with(density) { 24.dp.toPx() }
    LazyColumn(
        modifier
            // 渐隐顶边:离屏层 + DstIn
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent {
                drawContent()
                // Content keeps the gradient's alpha: clear at the top edge, opaque after 24dp.
                // For 72px of fade in a 600px list, the opaque stop sits at 0.12.
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            (fade / size.height) to Color.Black,
                        ),
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
        state = listState,
        contentPadding = PaddingValues(top = 24.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // A line counts as listening when it is the assistant's and not yet done. It gets a block
        // cursor and the dimmer ink colour.
        items(lines) { line ->
            val listening = line.role != "user" && line.open
            // done 行首次出现时淡入 260ms
            var shown by remember(line.utteranceId) { mutableStateOf(line.role == "user" || listening) }
            val lineAlpha by animateFloatAsState(
                if (shown) 1f else 0f, tween(260, easing = FastOutSlowInEasing), label = "line",
            )
            // Runs after the first frame of each id, flipping shown so the 260ms fade above
            // starts.
            LaunchedEffect(line.utteranceId) { shown = true }
            Row(Modifier.alpha(lineAlpha), verticalAlignment = Alignment.Top) {
                Text(
                    buildAnnotatedString {
                        append(line.text)
                        if (listening) append("▍")
                    },
                    fontSize = 17.sp,
                    lineHeight = 30.sp,
                    color = if (listening) ink3() else MaterialTheme.colorScheme.onSurface,
                    textAlign = if (line.role == "user") TextAlign.End else TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** 底部替换指示——回复出现时是停止方块(点一下打断),否则是点阵;指示过渡 180ms。 */
@Composable
private fun BottomIndicator(engine: VoiceCallEngine, t: Float, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Switches only on engine.replyShowing. The incoming content fades in and grows from 0.9
        // while the outgoing content fades out, all over 180ms.
        AnimatedContent(
            targetState = engine.replyShowing,
            transitionSpec = {
                (fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.9f)) togetherWith fadeOut(tween(180))
            },
            label = "indicator",
        ) { showingStop ->
            if (showingStop) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A 44dp rounded square with a 14dp inner square, drawn as a stop button. A
                    // tap calls the same engine.interrupt() as the orb.
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .border(0.5.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                            .clickable { engine.interrupt() }
                            .semantics { contentDescription = "打断它,我来说" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .size(14.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(MaterialTheme.colorScheme.onBackground),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The hint mentions speaking over the reply only when engine.aecEnabled is
                    // true; otherwise it only offers a tap.
                    Text(
                        if (engine.aecEnabled) "说话或点击打断" else "点击打断",
                        fontSize = 13.sp,
                        color = ink3(),
                    )
                }
            } else {
                val listening = engine.phase == VoiceCallEngine.Phase.Listening
                // The same 120ms level easing as the orb, recreated whenever this branch comes
                // back into view.
                val mouth by animateFloatAsState(
                    if (listening) engine.micLevel else 0f, tween(120), label = "dots",
                )
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // 三点:静听时随音量依次放大;其余时候半透明轻呼吸
                    repeat(3) { i ->
                        Box(
                            Modifier
                                .size(10.dp)
                                .scale(
                                    if (listening) 1f + 1.6f * (mouth - 0.15f * i).coerceAtLeast(0f)
                                    else 0.92f + 0.20f * t,
                                )
                                .alpha(if (listening) 1f else 0.5f)
                                .clip(CircleShape)
                                .background(ink3()),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A 64dp round button with its label underneath. Taps give haptic feedback and are ignored while
 * disabled. A loading ring can be drawn over the circle.
 */
@Composable
private fun ControlButton(
    icon: ImageVector,
    label: String,
    iconTint: Color,
    bg: Color,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The outer box stacks the spinner on top of the button at the same 64dp, so the ring
        // traces the button's edge.
        Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .clickable(enabled = enabled) {
                        // The haptic fires before onClick, so feedback comes even if the action is
                        // slow or closes the screen.
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onClick()
                    }
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                // Disabled buttons dim their icon to 0.4 alpha. A loading button is also disabled
                // but keeps full alpha, so the icon stays clear under the spinner.
                Icon(icon, null, Modifier.size(26.dp), tint = iconTint.copy(alpha = if (enabled || loading) 1f else 0.4f))
            }
            if (loading) {
                CircularProgressIndicator(
                    Modifier.size(64.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(label, fontSize = 12.sp, color = ink3())
    }
}

/**
 * The read runs on the IO dispatcher, then control returns to the scope's own context for
 * sendPhoto. Null or empty bytes send nothing, and the same scope is handed on to the engine.
 */
private fun sendBytes(scope: CoroutineScope, engine: VoiceCallEngine, read: suspend () -> ByteArray?) {
    scope.launch {
        val bytes = withContext(Dispatchers.IO) { read() }
        if (bytes != null && bytes.isNotEmpty()) engine.sendPhoto(bytes, scope)
    }
}

private fun launchCamera(
    context: Context,
    engine: VoiceCallEngine,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onPath: (String?) -> Unit,
) {
    // mkdirs is harmless when the folder already exists. The millisecond timestamp gives each
    // capture its own file name.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "call-${System.currentTimeMillis()}.jpg")
    // The path is stored before launch so it is in the saveable state if the Activity is recreated
    // while the camera app is in front.
    onPath(file.path)
    // Set here too, so this path also leaves cameraOpen true while the camera is up, including
    // when it is reached from the permission callback.
    engine.cameraOpen = true
    try {
        // The authority is the package name plus ".files" and must match the FileProvider that
        // serves this cache folder.
        takePicture.launch(
            FileProvider.getUriForFile(context, context.packageName + ".files", file),
        )
    } catch (_: ActivityNotFoundException) {
        // With no app able to take pictures, the path is cleared so no stale file is expected. The
        // picker is opened instead, and its callback resets cameraOpen.
        onPath(null)
        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
