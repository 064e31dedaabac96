/*
 * Renders the settings tab in Compose and routes its taps to preferences, the shared store, system
 * settings and the network. SettingsScreen copies a few preferences into local state and loads
 * slower values (nickname, avatar, cache size, plan) in effects. It then either hands the whole
 * area to a sub-page chosen by store.settingsPage or draws grouped rows through SettingsGroup,
 * SettingsRow and SettingsPickerRow. Confirmation dialogs are composed after the list, each driven
 * by its own flag. The helpers at the end mask phone numbers, format byte and compute counts, open
 * the system notification settings, and shrink a picked image into a square JPEG avatar.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.BuildConfig
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.R
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.update.LocalAppUpdater

/**
 * Preference-backed rows write each change both to their local state and to Prefs, so the row
 * redraws at once and the value persists. Work that can fail (plan fetch, avatar upload, consent
 * revoke, logout) runs inside runCatching; failures land in notice, in logoutError, or are
 * dropped, never thrown. Everything after the sub-page switch is composed only while no sub-page
 * is open.
 */
@Composable
fun SettingsScreen(store: AppStore) {
    val updater = LocalAppUpdater.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val handler = LocalUriHandler.current

    // These four values are read from Prefs once per entry into composition. Later changes made
    // outside this screen are not picked up until it is composed again.
    var ttsVoiceName by remember { mutableStateOf(Prefs.ttsVoiceName) }
    var ttsSpeed by remember { mutableStateOf(Prefs.ttsSpeed) }
    var soundEnabled by remember { mutableStateOf(Prefs.soundEnabled) }
    var performance by remember { mutableStateOf(Prefs.performance) }
    // Kept as a MutableState object rather than a delegated var, so SettingsScreenAiConsentContent
    // and the revoke dialog below share the same flag.
    val confirmRevoke = remember { mutableStateOf(false) }
    val showAdvanced = remember { mutableStateOf(false) }
    var showAdvancedDialog by remember { mutableStateOf(false) }
    // Disables both dialog buttons and blocks dismissal while true.
    val isSaving = remember { mutableStateOf(false) }
    // Single-line message shown under the header card. Avatar upload errors, revoke errors, the
    // advanced-settings notice and server-dialog results all overwrite it.
    val notice = remember { mutableStateOf<String?>(null) }

    val plan = remember { mutableStateOf<Api.Plan?>(null) }
    val nickname = remember { mutableStateOf("") }
    // Sum of file sizes under context.cacheDir, in bytes. It stays 0 until the first walk in the
    // launch effect finishes.
    val cacheBytes = remember { mutableLongStateOf(0L) }
    // 通知权限单独跟踪：供「未开启消息通知，点此前往开启」提示使用
    val notificationsEnabled = remember { mutableStateOf<Boolean?>(null) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    var logoutError by remember { mutableStateOf<String?>(null) }
    var showClearCacheDialog by remember { mutableStateOf(false) }
    // The state object is passed to the avatar dialog's option and dismiss composables, and
    // showAvatarDialog delegates to the same object, so closing the dialog from either side
    // updates this screen.
    val avatarOptions = remember { mutableStateOf(false) }
    var showAvatarDialog by avatarOptions
    var showServerDialog by remember { mutableStateOf(false) }

    // Runs once per entry into composition, and its steps run in order. The avatar sync and agent
    // loading finish before the cache walk starts, and the plan is fetched last. A failed plan
    // fetch leaves plan null, so the rows show "—" and "未开通".
    LaunchedEffect(Unit) {
        // 读取昵称与开发者模式开关
        val nick = store.nickname()
        nickname.value = nick ?: ""
        // The advanced row appears when the stored flag is set or the build is a debug build.
        // Hiding it later in this screen does not write the flag back.
        showAdvanced.value =
            context.getSharedPreferences("clawdesk", Context.MODE_PRIVATE).getBoolean("advanced_settings", false) || BuildConfig.DEBUG
        store.syncAvatar()
        store.loadMountedAgents()
        // The directory walk runs on the IO dispatcher so large caches don't block the main
        // thread. Example: two files of 1024 and 2048 bytes sum to 3072, which byteText shows as
        // "3 KB".
        cacheBytes.longValue = withContext(Dispatchers.IO) {
            context.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
        runCatching { plan.value = Api.plan() }
    }

    // 充值回跳时强制刷新一次套餐状态
    val paidGeneration = PurchaseNav.paidGeneration
    // Keyed on the counter, so the block reruns on every change. It also runs on first
    // composition, which means the plan is requested twice when the screen opens.
    LaunchedEffect(paidGeneration) {
        runCatching { plan.value = Api.plan() }
    }

    // 从系统设置页返回时重新检查通知权限，让「未开启消息通知」提示实时消失
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // LifecycleEventObserver is replayed up to the current state when added, so a resumed screen
    // gets ON_RESUME immediately and the flag is filled in without waiting for the next resume.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notificationsEnabled.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a stale lambda from writing into the state of a
        // screen that has left composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The grant result alone is not used for the hint. The flag is re-read from
    // NotificationManagerCompat, because notifications can still be switched off at app level
    // after the permission is granted.
    val requestPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // 拒绝（含「不再询问」）后系统框不会再弹——直接送进设置页让用户自己开
        notificationsEnabled.value =
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!granted) openNotificationSettings(context)
    }

    // The photo picker returns null when the user backs out, and nothing happens in that case.
    val pickMedia = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            runCatching {
                // Decoding and resizing run on the Default dispatcher. A null result becomes an
                // error carrying a readable message, which onFailure copies into notice together
                // with upload failures.
                val jpeg = withContext(Dispatchers.Default) { squareAvatarJpeg(context, uri) } ?: error("无法读取这张图片")
                store.setUserAvatar(jpeg)
            }.onFailure { notice.value = it.message ?: "头像上传失败" }
        }
    }

    // 子页覆盖整个「设置」页的内容区，BackHandler 负责把系统返回键重定向回来
    DisposableEffect(Unit) {
        // Clears the sub-page key when the screen leaves composition, so coming back to the
        // settings tab always shows the main list.
        onDispose { store.settingsPage = null }
    }
    // Enabled only while a sub-page is open. At the top level, the back key goes to whatever
    // handler sits below this screen.
    BackHandler(enabled = store.settingsPage != null) { store.settingsPage = null }
    val scrollState = rememberScrollState()
    // Each known key draws its sub-page and returns, which also skips the dialogs below. A key not
    // listed here, or null, falls through to the main list.
    when (store.settingsPage) {
        "deleteAccount" -> {
            DeleteAccountScreen(store = store)
            return
        }
        "report" -> {
            ReportIssueScreen(onBack = { store.settingsPage = null })
            return
        }
        "about" -> {
            AboutScreen()
            return
        }
        "usage" -> {
            UsageScreen(store = store)
            return
        }
        "voice" -> {
            // The picker reports the chosen voice through onPicked, so the voice row shows the new
            // name as soon as the user returns.
            VoicePickerScreen(
                store = store,
                onPicked = { name -> ttsVoiceName = name },
                onBack = { store.settingsPage = null },
            )
            return
        }
        "subscription" -> {
            SubscriptionScreen()
            return
        }
        "fontSize" -> {
            FontSizeScreen(store)
            return
        }
    }

    val status = plan.value?.status
    // Only the exact status string "active" counts. A null plan or any other status makes the
    // subscription row read "未开通".
    val isActive = status == "active"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(scrollState)
            .padding(bottom = 32.dp),
    ) {
        // ── 用户头卡（居中：头像上、名字下、「你的助手:XXX」灰字）──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 100 dp box is slightly larger than the 96 dp avatar, so the 32 dp edit badge
            // aligned to BottomEnd overlaps the circle's edge instead of being clipped by it.
            Box(
                modifier = Modifier.size(100.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(fill2())
                        .clickable(onClickLabel = "更换头像") { showAvatarDialog = true },
                    contentAlignment = Alignment.Center,
                ) {
                    // A null avatar shows the app mark at 70 dp inside the grey circle. A set
                    // avatar is cropped to fill the whole circle.
                    val avatar = store.userAvatar
                    if (avatar != null) {
                        Image(
                            bitmap = avatar,
                            contentDescription = "头像",
                            modifier = Modifier.size(96.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Image(
                            painter = painterResource(R.drawable.brand_mark),
                            contentDescription = "头像",
                            modifier = Modifier.size(70.dp),
                        )
                    }
                }
                // Clip, background, 2 dp padding, then a second clip draws a ring in the page
                // background around the badge, which separates it from the avatar underneath.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.background)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { showAvatarDialog = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = "更换头像",
                        modifier = Modifier.size(15.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Shows "未登录" when there is no account. Otherwise the account goes through
            // maskedPhone, so only 11-digit numbers are masked.
            Text(
                text = store.account?.let { maskedPhone(it) } ?: "未登录",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = if (store.agentNamed) "你的助手:${store.agentName}" else "助手还没起名,聊天里告诉它想叫什么",
                fontSize = 13.sp,
                color = ink3(),
            )
        }

        // 提示条
        notice.value?.let { err ->
            Text(
                text = err,
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.5.sp,
            )
        }

        // buildList lets rows appear conditionally. SettingsGroup draws dividers only between the
        // rows that were actually added.
        SettingsGroup(title = "自定义", rows = buildList<@Composable () -> Unit> {
            // An empty option list makes this row a link, not a menu: the tap opens the voice
            // sub-page.
            add { SettingsPickerRow(Icons.Filled.GraphicEq, "音色", "语气的音色", emptyList(), ttsVoiceName.orEmpty(), null) { store.settingsPage = "voice" } }
            add { SettingsPickerRow(Icons.Outlined.Schedule, "语速", "合成语速", (listOf(1.0, 1.2, 1.5, 1.8, 2.0) + ttsSpeed).distinct().map { it.toString() to "$it×" }, ttsSpeed.toString()) { ttsSpeed = it.toDouble(); Prefs.ttsSpeed = ttsSpeed } }
            // Shown only when store.brainEnabled is true.
            if (store.brainEnabled) {
                add { SettingsPickerRow(Icons.Outlined.FolderOpen, "工作区文件夹", "AI助手的第二大脑", listOf("personal" to "个人", "household" to "家庭", "work" to "工作", "project" to "项目", "short_term" to "短期"), "short_term") {} }
            }
            // Reads showAdvanced.value, so hiding it from the advanced dialog removes this row on
            // the next recomposition.
            if (showAdvanced.value) {
                add { SettingsRow(Icons.Filled.Build, "高级设置", "开发者模式", "", true, onClick = { showAdvancedDialog = true }) }
            }
        })

        // Device names fall back to a 1-based position label. For example, the second agent
        // without a name shows as "设备2". The selected key is store.agentId.
        SettingsGroup(title = "设备", rows = listOf(
            { SettingsPickerRow(Icons.Filled.PhoneAndroid, "当前设备名称", "发现局域网设备时的别名", store.mountedAgents.mapIndexed { i, a -> a.agentId to (a.name ?: "设备${i + 1}") }, store.agentId) {} },
            {
                // If reading the preference throws, the default is an empty string. An empty id
                // matches no option, so the row shows "未设置".
                var defaultDevice by remember { mutableStateOf(runCatching { Prefs.preferredAgentDeviceId }.getOrDefault("")) }
                var expanded by remember { mutableStateOf(false) }
                val deviceMap = Prefs.lastDeviceNames
                // lastDeviceNames is looked up by the status keys "ready" and "running", and each
                // hit gives an (id, name) pair. Example: {"ready" → ("a1","Laptop")} yields one
                // option a1/"Laptop", and a stored default of "a1" is labelled "Laptop".
                val online = setOf("ready", "running").mapNotNull { status -> deviceMap[status]?.let { status to it } }
                val deviceIdToName = online.associate { it.second.first to it.second.second }
                val options = online.flatMap { (_, pair) -> listOf(pair.first to pair.second) }
                // A stored default that is not among the listed online devices shows "未设置" even
                // though the preference still holds it.
                val deviceLabel = deviceIdToName[defaultDevice] ?: "未设置"
                Box {
                    SettingsRow(Icons.Filled.AccountBox, "默认设备", "指定默认设备", deviceLabel, false, onClick = { expanded = true })
                    Box(Modifier.align(Alignment.TopEnd)) {
                        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                            if (options.isEmpty()) DropdownMenuItem({ Text("暂无在线设备") }, onClick = {}, enabled = false)
                            // Picking a device updates local state, persists the id, and closes
                            // the menu in the same click.
                            options.forEach { (id, name) -> DropdownMenuItem({ Text(name) }, onClick = { defaultDevice = id; Prefs.preferredAgentDeviceId = id; expanded = false }) }
                        }
                    }
                }
            },
        ))

        SettingsGroup(title = "账户", rows = listOf(
            { SettingsRow(Icons.Filled.Diamond, "计算资源", "对话与 AI 操作消耗", "", true, onClick = { store.settingsPage = "usage" }) },
            { SettingsRow(Icons.Filled.Fingerprint, "ID", nickname.value.ifEmpty { null }, store.deviceIdForDisplay(), false) },
            { SettingsScreenAiConsentContent(store, confirmRevoke) },
            { ScanLoginComputerEntry { onClick -> SettingsRow(Icons.Filled.QrCodeScanner, "扫码登录电脑", "电脑端登录页的二维码", "", true, onClick = onClick) } },
            { SettingsRow(Icons.Filled.Payments, "充值/订阅套餐", null, if (isActive) plan.value?.planName ?: "—" else "未开通", true, onClick = { store.settingsPage = "subscription" }) },
            { SettingsRow(Icons.Filled.Notifications, "ClawHub 用量", "ClawHub 调用配额(天);管理连接的 Agent 与对话在桌面端", plan.value?.let { "${it.clawhubDailyUsed}/${it.clawhubDailyQuota}天" } ?: "—", true, onClick = { store.settingsPage = "usage" }) },
            { SettingsRow(Icons.AutoMirrored.Filled.ExitToApp, "退出登录", null, "", false, onClick = { showLogoutDialog.value = true }) },
        ))

        SettingsGroup(title = "常规", rows = buildList<@Composable () -> Unit> {
            add { Column {
                // On this tap the permission state is re-read first. Below Android 13 there is no
                // runtime notification permission, so the user goes straight to the system page.
                // If the permission is already granted, the page is opened too, since the
                // remaining switch lives there. Otherwise the system prompt is shown.
                SettingsRow(Icons.Filled.Notifications, "通知", null, "", false, onClick = {
                    notificationsEnabled.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    when {
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> openNotificationSettings(context)
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED -> openNotificationSettings(context)
                        else -> requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                })
                // Shown only when the flag is definitely false. The initial null (not yet checked)
                // hides the hint.
                if (notificationsEnabled.value == false) {
                    Text("未开启消息通知，点此前往开启", modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 9.dp).clickable { openNotificationSettings(context) }, color = badgeColor(), fontSize = 12.sp)
                }
            } }
            // Options are keyed by the boolean's string form, so toBoolean maps the chosen key
            // back exactly.
            add { SettingsPickerRow(Icons.AutoMirrored.Filled.VolumeUp, "声音和BGM", null, listOf("true" to "开启", "false" to "关闭"), soundEnabled.toString()) { soundEnabled = it.toBoolean(); Prefs.soundEnabled = soundEnabled } }
            // The selected key and the change both go through ThemeState, not local state, so the
            // row follows appearance changes made elsewhere.
            add { SettingsPickerRow(Icons.Filled.Build, "外观", null, listOf("system" to "跟随系统", "light" to "明亮", "dark" to "黑暗"), ThemeState.appearance) { ThemeState.changeAppearance(it) } }
            add { SettingsRow(Icons.Filled.Language, "语言", null, "简体中文", false) }
            // The label is looked up by index with chatFontStep. The row has no options, so a tap
            // opens the font-size sub-page.
            add { SettingsPickerRow(Icons.Filled.GraphicEq, "字体大小", null, emptyList(), AppStore.CHAT_FONT_LABELS[store.chatFontStep], null) { store.settingsPage = "fontSize" } }
            // The stored key is written straight back. An unknown stored key displays as the first
            // option's label through SettingsPickerRow's fallback.
            add { SettingsPickerRow(Icons.Filled.Schedule, "性能偏好", "默认模型与开机自启", listOf("battery" to "省电优先", "smart" to "智能平衡", "smooth" to "流畅优先"), performance, null) { performance = it; Prefs.performance = it } }
            // Shows the size measured at entry, or 0 after the clear-cache dialog confirms.
            add { SettingsRow(Icons.Filled.Delete, "清除缓存", null, byteText(cacheBytes.longValue), true, onClick = { showClearCacheDialog = true }) }
        })

        SettingsGroup(title = "获取帮助", rows = listOf(
            { SettingsRow(Icons.AutoMirrored.Filled.HelpOutline, "关于", null, "", true, onClick = { store.settingsPage = "about" }) },
            { SettingsRow(Icons.Filled.MarkEmailRead, "联系我们", null, "", true, onClick = { handler.openUri("mailto:support@mail.example") }) },
            { SettingsRow(Icons.Filled.Build, "应用问题反馈", "反馈功能设计，或报告应用问题", "", true, onClick = { store.settingsPage = "report" }) },
        ))

        SettingsGroup(title = "应用版本", rows = listOf(
            { SettingsRow(Icons.Outlined.Star, "当前版本", null, BuildConfig.VERSION_NAME, false) },
            { SettingsRow(Icons.Filled.Download, "立即更新", null, "", true, onClick = { updater.checkAndPrompt(context) }) },
        ))
        // Read once in composable scope and captured by both destructive rows, so they share one
        // tint.
        val badge = badgeColor()
        SettingsGroup(title = null, description = "注销将永久删除账号与全部数据,不可恢复。", rows = listOf(
            { SettingsRow(Icons.Filled.Delete, "注销账号", null, "", false, tint = badge, onClick = { showDeleteAccountDialog = true }) },
            { SettingsRow(Icons.Filled.Cable, "连接点", null, "", false, tint = badge, onClick = { showServerDialog = true }) },
        ))
    }

    // ==== 对话框 ====
    if (showAvatarDialog) {
        // All dialogs below are composed only when no sub-page returned early. Each one is toggled
        // by its own flag and does not depend on the others.
        ClawAlertDialog(
            onDismissRequest = { showAvatarDialog = false },
            confirmButton = {},
            dismissButton = { SettingsScreenDismissButton(avatarOptions) },
            title = { Text("更换头像") },
            text = { SettingsScreenAvatarOptions(pickMedia, store, avatarOptions) },
        )
    }
    // The dialog closes before the coroutine starts, so a slow or failing revoke never keeps it
    // open. A failure is reported through notice.
    if (confirmRevoke.value) {
        ClawAlertDialog(
            onDismissRequest = { confirmRevoke.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke.value = false
                    scope.launch {
                        runCatching { store.revokeAiConsent() }.onFailure {
                            notice.value = it.message ?: "撤回失败,请稍后再试"
                        }
                    }
                }) { Text("撤回") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke.value = false }) { Text("取消") }
            },
            title = { Text("撤回 AI 处理同意") },
            text = { Text("撤回后,需要重新同意才能继续使用 AI 功能。确定要撤回吗?") },
        )
    }
    // Confirming only opens the delete-account sub-page. No deletion request is sent from this
    // dialog.
    if (showDeleteAccountDialog) {
        ClawAlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteAccountDialog = false
                    store.settingsPage = "deleteAccount"
                }) { Text("注销") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccountDialog = false }) { Text("取消") }
            },
            title = { Text("注销账号") },
            text = { Text("将永久删除你的账号与全部数据,不可恢复。确定要注销吗?") },
        )
    }
    // The confirm dialog closes and any earlier error is cleared before logout starts. A failure
    // sets logoutError, which opens the separate error dialog below.
    if (showLogoutDialog.value) {
        ClawAlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog.value = false
                    logoutError = null
                    scope.launch {
                        runCatching { store.logout() }.onFailure {
                            logoutError = it.message ?: "退出失败，请检查网络后重试"
                        }
                    }
                }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog.value = false }) { Text("取消") }
            },
            title = { Text("退出登录") },
            text = { Text("确定要退出登录吗?") },
        )
    }
    // Shown whenever logoutError is non-null. Both dismiss and the button clear it.
    logoutError?.let { err ->
        ClawAlertDialog(
            onDismissRequest = { logoutError = null },
            confirmButton = {
                TextButton(onClick = { logoutError = null }) { Text("知道了") }
            },
            title = { Text("退出失败") },
            text = { Text(err) },
        )
    }
    // The whole cache directory is deleted on the IO dispatcher, and the counter is then set to 0
    // directly instead of walking the directory again.
    if (showClearCacheDialog) {
        ClawAlertDialog(
            onDismissRequest = { showClearCacheDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showClearCacheDialog = false
                    scope.launch {
                        withContext(Dispatchers.IO) { context.cacheDir.deleteRecursively() }
                        cacheBytes.longValue = 0L
                    }
                }) { Text("清除") }
            },
            dismissButton = {
                TextButton(onClick = { showClearCacheDialog = false }) { Text("取消") }
            },
            title = { Text("清除缓存") },
            text = { Text("确定要清除缓存吗?") },
        )
    }
    // While isSaving is true, outside taps and both buttons are ignored.
    if (showAdvancedDialog) {
        ClawAlertDialog(
            onDismissRequest = { if (!isSaving.value) showAdvancedDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isSaving.value,
                    onClick = {
                        scope.launch {
                            // Only in-memory state changes here: the advanced row hides and a
                            // notice appears. The stored flag is untouched, so the row comes back
                            // on the next entry if the preference or a debug build enables it.
                            isSaving.value = true
                            showAdvanced.value = false
                            notice.value = "已关闭高级设置"
                            isSaving.value = false
                            showAdvancedDialog = false
                        }
                    },
                ) { Text("关闭") }
            },
            dismissButton = {
                TextButton(enabled = !isSaving.value, onClick = { showAdvancedDialog = false }) { Text("取消") }
            },
            title = { Text("高级设置") },
            text = {
                Text(
                    "关闭后将隐藏开发者选项。查看说明",
                    modifier = Modifier.clickable { handler.openUri("https://docs.example/advanced") },
                )
            },
        )
    }
    // The dialog reports its result text through onSaved, which ends up in notice.
    if (showServerDialog) {
        ServerDialog(
            onSaved = { notice.value = it },
            onDismiss = { showServerDialog = false },
        )
    }
}

/**
 * Edits the server address. Both buttons stage a value through Prefs.stageBaseUrl instead of
 * switching the live one, which is why the messages say the change takes effect after a restart.
 */
@Composable
private fun ServerDialog(onSaved: (String) -> Unit, onDismiss: () -> Unit) {
    // Starts from the staged address when one exists, so reopening the dialog shows what was last
    // saved rather than the one in use.
    var url by remember { mutableStateOf(Prefs.pendingBaseUrl ?: Prefs.baseUrl) }
    ClawAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                Prefs.stageBaseUrl(url.trim())
                onSaved("服务器地址已保存，重启后生效")
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = {
                Prefs.stageBaseUrl(Prefs.DEFAULT_BASE_URL)
                onSaved("已恢复默认服务器")
                onDismiss()
            }) { Text("恢复默认") }
        },
        title = { Text("服务器地址") },
        text = {
            OutlinedTextField(value = url, onValueChange = { url = it }, singleLine = true)
        },
    )
}

/**
 * Uses the same keys as the sub-page switch in SettingsScreen. null or any unlisted key gives the
 * main title "设置".
 */
fun settingsPageTitle(page: String?) = when (page) {
    "deleteAccount" -> "注销账号"
    "report" -> "报告应用问题"
    "about" -> "关于"
    "usage" -> "使用情况"
    "voice" -> "音色"
    "subscription" -> "订阅"
    "fontSize" -> "字号"
    else -> "设置"
}

/**
 * These three wrappers read the app's color set inside composition, so callers get the current
 * theme's colors.
 */
@Composable
fun fill2(): Color = Claw.colors.fill2

@Composable
fun ink3(): Color = Claw.colors.ink3

@Composable
fun badgeColor(): Color = Claw.colors.badge

/**
 * Draws an optional header, then the rows on one rounded surface, then an optional footnote. With
 * no title, a 24 dp spacer keeps the gap between groups.
 */
@Composable
fun SettingsGroup(title: String?, description: String? = null, dividerInset: Dp = 56.dp, rows: List<@Composable () -> Unit>) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        if (title != null) {
            // The 16 dp start padding lines the header up with the row content, which has its own
            // 16 dp start padding.
            Text(title, modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 7.dp), color = ink3(), fontSize = 13.sp)
        } else {
            Spacer(Modifier.height(24.dp))
        }
        Surface(color = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface, shape = RoundedCornerShape(12.dp)) {
            Column {
                // A divider goes before every row except the first. The default 56 dp inset is 16
                // dp row padding + 22 dp icon + 18 dp spacer, so dividers start under the title
                // text.
                rows.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider(modifier = Modifier.padding(start = dividerInset))
                    row()
                }
            }
        }
        if (description != null) Text(description, modifier = Modifier.padding(start = 16.dp, top = 7.dp, end = 16.dp), color = ink3(), fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

/**
 * Row with optional icon, title, subtitle, right-side value, custom trailing content and arrow.
 * Omitted pieces take no space, and the row is clickable only when onClick is given.
 */
@Composable
fun SettingsRow(icon: ImageVector?, title: String, subtitle: String? = null, value: String = "", showArrow: Boolean = false, tint: Color? = null, trailing: (@Composable () -> Unit)? = null, onClick: (() -> Unit)? = null) {
    // A tint recolors both the icon and the title. The subtitle, value and arrow keep the
    // secondary color.
    val content = tint ?: MaterialTheme.colorScheme.onSurface
    // clickable comes before padding, so the ripple covers the whole row, and the 52 dp minimum
    // height holds even for single-line rows.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(start = 16.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = content)
            Spacer(Modifier.width(18.dp))
        }
        // weight(1f) lets the title column take the free width and pushes the value, trailing
        // content and arrow to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = content, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = ink3(), fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // The value is capped at 220 dp and ellipsized, so a long value cannot squeeze the title
        // to nothing.
        if (value.isNotEmpty()) Text(value, modifier = Modifier.widthIn(max = 220.dp), color = ink3(), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing?.invoke()
        if (showArrow) {
            Spacer(Modifier.width(2.dp))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink3())
        }
    }
}

/**
 * SettingsRow plus a dropdown of (key, label) options. It shows the label of the selected key and
 * reports the chosen key through onSelect. optionColor, when given, colors each label by its key.
 */
@Composable
fun SettingsPickerRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    options: List<Pair<String, String>>,
    selected: String,
    optionColor: ((String) -> Color)? = null,
    onSelect: (String) -> Unit,
) {
    // Menu visibility is local to each row, so two picker rows never share an open menu.
    var expanded by remember { mutableStateOf(false) }
    // 当前选项的显示文字；找不到时退回第一个选项。没有选项的行（音色、字体大小）显示 selected 本身。
    val label = options.firstOrNull { it.first == selected }?.second ?: options.firstOrNull()?.second ?: selected
    // The Box overlays the menu anchor on the row, and the TopEnd anchor opens the menu at the
    // row's right side.
    Box {
        SettingsRow(
            icon,
            title,
            subtitle,
            trailing = {
                Text(label, color = optionColor?.invoke(selected) ?: ink3(), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            // A row without options has no menu: the tap goes straight to onSelect (it opens a page).
            onClick = { if (options.isEmpty()) onSelect(selected) else expanded = true },
        )
        Box(Modifier.align(Alignment.TopEnd)) {
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each item closes the menu before calling onSelect, so a callback that navigates
                // away leaves no open menu behind.
                options.forEach { (key, text) ->
                    DropdownMenuItem(
                        text = { Text(text, color = optionColor?.invoke(key) ?: Color.Unspecified) },
                        onClick = {
                            expanded = false
                            onSelect(key)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Masks only strings of exactly 11 digits. For example, "12345678901" becomes "123 **** 8901".
 * Every other string, including shorter numbers or ones with a "+", is returned unchanged.
 */
fun maskedPhone(s: String): String = if (s.length == 11 && s.all { it.isDigit() }) {
    s.take(3) + " **** " + s.takeLast(4)
} else s

/**
 * 1 shl 20 is 1048576. Values from there up are shown in MB with one decimal, for example 3145728
 * → "3.0 MB". Smaller values are shown in whole KB, for example 1536 → "2 KB" and 0 → "0 KB".
 * Locale.US keeps the decimal point regardless of device locale.
 */
internal fun byteText(n: Long): String = if (n >= 1 shl 20) "%.1f MB".format(Locale.US, n / 1048576.0) else "%.0f KB".format(Locale.US, n / 1024.0)

internal fun openNotificationSettings(context: Context) {
    // NEW_TASK lets this start from any Context, not only an Activity. If the app-notification
    // page cannot be started, the app details page is tried, and a second failure is swallowed.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

// 把用户挑的图在本地就裁成方图处理好：短边过大时先采样缩小（内存封顶）→ 中心裁方 → 缩到 side → JPEG。
// ImageDecoder 只有 API 28+；低版本用两遍采样（量尺寸 → 采样解码）兜底。
internal fun squareAvatarJpeg(context: Context, uri: Uri, side: Int = 256): ByteArray? {
    // On API 28+, ImageDecoder downsamples while decoding through the header callback. Decode
    // failures there are thrown, not returned as null, and reach the caller's runCatching.
    val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            val shortSide = minOf(info.size.width, info.size.height)
            // Sampling starts only when the short side exceeds 4 × side (1024 px at 256). The
            // factor is shortSide / (2 × side). Example: a 4000×3000 image gives 3000 / 512 = 5,
            // decoding to roughly 600 px on the short side.
            if (shortSide > side * 4) decoder.setTargetSampleSize(shortSide / (side * 2))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // createScaledBitmap 要非硬件图
        }
    } else {
        // The first pass reads only the dimensions, and the stream is then reopened for the real
        // decode, because a content stream cannot be rewound.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // maxOf(…, 1) keeps shortSide positive when the bounds pass fails and leaves -1 in the
        // options.
        val shortSide = maxOf(minOf(bounds.outWidth, bounds.outHeight), 1)
        // The sample doubles while the next step would still keep at least 2 × side. Example:
        // short side 3000 and side 256 give 1 → 2 → 4, since 3000 / 8 = 375 < 512, so the image
        // decodes at about 750 px.
        while (shortSide / (sample * 2) >= side * 2) sample *= 2
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } ?: return null
    // Center crop: for an 800×600 bitmap, size is 600, the x offset (800 − 600) / 2 = 100 and the
    // y offset 0.
    val size = minOf(decoded.width, decoded.height)
    val cropped = Bitmap.createBitmap(decoded, (decoded.width - size) / 2, (decoded.height - size) / 2, size, size)
    // Always scales to side × side with filtering, so images smaller than side are scaled up.
    val scaled = Bitmap.createScaledBitmap(cropped, side, side, true)
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
}

// 计算量展示：按「万」「亿」为单位格式化，去掉多余的小数零。
fun formatComputeWan(tokens: Double): String {
    val sign = if (tokens < 0) "-" else ""
    val a = abs(tokens)
    if (a >= 1e8) {
        val yi = a / 1e8
        // From 100 yi upward no decimals are shown. Below that, two decimals are kept and trailing
        // zeros are stripped, for example 2.50 → "2.5亿".
        return sign + (if (yi >= 100) "%.0f".format(Locale.CHINA, yi) else "%.2f".format(Locale.CHINA, yi).trimZeros()) + "亿"
    }
    val wan = a / 1e4
    // Zero returns before the sign is attached, so an input of -0.0 also gives "0万".
    if (wan == 0.0) return "0万"
    // Below 1 wan, two decimals are kept, so small amounts like 100 tokens still show as "0.01万"
    // instead of rounding to zero.
    if (wan < 1) return sign + "%.2f".format(Locale.CHINA, wan).trimZeros() + "万"
    val text = if (wan >= 100) "%.0f".format(Locale.CHINA, wan) else "%.1f".format(Locale.CHINA, wan).trimZeros()
    return sign + text + "万"
}

private fun String.trimZeros(): String {
    // Strings without a decimal point are returned as they are, so "100" is not cut down to "1".
    if (!contains('.')) return this
    // Trailing zeros go first, then a trailing point. For example, "5.0" → "5." → "5" and "0.00" →
    // "0." → "0". The ifEmpty guard returns "0" should everything be stripped.
    val s = trimEnd('0').trimEnd('.')
    return s.ifEmpty { "0" }
}
