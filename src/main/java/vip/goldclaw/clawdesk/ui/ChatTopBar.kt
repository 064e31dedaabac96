/*
 * Draws the app's top bar, switching layout on store.route: on the chat route a round avatar
 * button opens the drawer, and a capsule on the right holds voice reply, new conversation and a
 * conversation menu. On every other route a back button on the left pops one level of that page's
 * state. State is read from AppStore and from the page objects MailComposeState,
 * DevicePairingState and MailboxNav, so the bar recomposes when they change. The delete
 * confirmation lives here rather than in the capsule: ChatCapsule only raises the confirmDelete
 * flag, and the dialog drawn after the bar does the removal.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.R
import vip.goldclaw.clawdesk.Route

/** 顶部栏：Chat 页左侧头像按钮打开抽屉、右侧会话胶囊；其他页左侧返回/取消/关闭。 */
@Composable
fun ChatTopBar(store: AppStore, onOpenDrawer: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    // Held in ChatTopBar rather than ChatCapsule because the confirmation dialog is drawn outside
    // the bar's Box. Both dismiss and confirm reset it to false.
    var confirmDelete by remember { mutableStateOf(false) }
    // 产物/我的文件中打开了文件夹：左上返回列表，右上切换选择态
    val filesMode = store.filesFolder != null &&
        (store.route == Route.Outputs || store.route == Route.MyFiles)
    // Children overlap instead of sitting in a row. The title is centred on its own and the side
    // buttons align to the start and end edges, so only the title's horizontal padding keeps them
    // apart.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(SecondaryHeaderPadding)
            .heightIn(min = 48.dp),
    ) {
        /* 标题居中，两侧留出按钮空间：Chat 右有胶囊取 62，其余取 92；标题过长省略而非重叠按钮。 */
        Box(modifier = Modifier.align(Alignment.Center).padding(
            horizontal = if (store.route == Route.Chat) 62.dp else 92.dp,
        )) {
            Text(text = routeTitle(store), fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        if (store.route == Route.Chat) {
            // 左上毛玻璃圆钮：打开抽屉
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp)
                    .pressable(pressedScale = 0.9f, label = "菜单") {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onOpenDrawer()
                    }
                    .glass(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // 有自定头像用头像图，否则用品牌图标
                val avatar = store.userAvatar
                // A custom avatar fills the whole 48dp circle and ContentScale.Crop centre-crops
                // images that are not square. The brand mark is drawn at 36dp, so a ring of the
                // glass background shows around it.
                if (avatar != null) {
                    Image(bitmap = avatar, contentDescription = "菜单",
                        modifier = Modifier.size(48.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop)
                } else {
                    Image(painter = painterResource(R.drawable.brand_mark),
                        contentDescription = "菜单", modifier = Modifier.size(36.dp).clip(CircleShape))
                }
            }
        } else {
            // 次级页左上按钮：按当前页状态退回上一层
            val mailComposing = store.route == Route.Mailbox && MailComposeState.open
            val deviceAdding = store.route == Route.Devices && DevicePairingState.open
            // 左上标签/图标：写信中取消；配对中关闭；其余返回
            val (backLabel, backIcon) = when {
                mailComposing -> "取消" to Icons.AutoMirrored.Filled.ArrowBack
                deviceAdding -> "关闭" to Icons.Filled.Close
                else -> "返回" to Icons.AutoMirrored.Filled.ArrowBack
            }
            // The checks run from the deepest state to the shallowest and only the first match
            // acts, so each tap backs out one level. Example: in MyFiles with a folder open and
            // selection on, the first tap ends selection, the second closes the folder and the
            // third returns to Chat. If MailComposeState.cancel or DevicePairingState.close is
            // null, that tap does nothing and does not fall through to Chat.
            BackButton(
                onClick = {
                    when {
                        // 文件夹内：选择态→退出选择；否则→返回列表
                        filesMode && store.filesSelecting -> store.setSelecting(false)
                        // Clearing filesFolder makes filesMode false on the next composition. The
                        // title then falls back to the page name and the right-hand select button
                        // disappears.
                        filesMode -> store.openFolder(null)
                        // 设置子页 → 返回设置列表
                        store.route == Route.Settings && store.settingsPage != null ->
                            store.settingsPage = null
                        // 第二大脑文章 → 返回目录列表
                        store.route == Route.Brain && store.brainPage != null ->
                            store.brainPage = null
                        // 写信中 → 取消写信
                        mailComposing -> MailComposeState.cancel?.invoke()
                        // 邮件详情 → 返回列表
                        store.route == Route.Mailbox && MailboxNav.opened != null -> MailboxNav.opened = null
                        // 配对中 → 关闭配对
                        deviceAdding -> DevicePairingState.close?.invoke()
                        else -> store.route = Route.Chat
                    }
                },
                modifier = Modifier.align(Alignment.CenterStart),
                label = backLabel,
                icon = backIcon,
            )
        }
        // This is the right slot. On Chat it holds the capsule, inside an open folder it holds the
        // select toggle, and on other routes it stays empty.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            if (store.route == Route.Chat) {
                ChatCapsule(store, onDelete = { confirmDelete = true })
            } else if (filesMode) {
                // 文件夹内：右上切换选择态
                TextButton(onClick = { store.setSelecting(!store.filesSelecting) }) {
                    // While selecting, the title also changes to the selected count (see
                    // routeTitle), so this button and the title flip together.
                    Text(if (store.filesSelecting) "完成" else "选择",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
    // On confirm, store.conversationId is read at that moment, not when the dialog opened. If it
    // is null, nothing is removed and the dialog just closes.
    if (confirmDelete) ClawAlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = {
            confirmDelete = false
            store.conversationId?.let { store.removeConversation(it, "deleted") }
        }) { Text("确定") } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        title = { Text("删除对话") },
        text = { Text("删除后无法恢复。") },
    )
}

/** 顶部标题：Chat 显示智能体名，其余按页面或子页显示。 */
private fun routeTitle(store: AppStore): String = when (store.route) {
    // The when has no else branch and is used as a value, so it must cover every Route. A new
    // route needs a title here before this compiles.
    Route.Music -> "音乐"
    Route.Chat -> store.agentName
    Route.Mailbox -> "邮箱"
    Route.Reminders -> "提醒"
    // 文章详情显示文章标题，否则显示「第二大脑」
    Route.Brain -> store.brainPage?.title ?: "第二大脑"
    Route.Skills -> "技能"
    // While selecting, the count replaces any title; for example, three selected items read "已选 3
    // 项". Outside selection, the open folder's title comes first, then the fixed page name.
    Route.Outputs -> if (store.filesSelecting) "已选 ${store.filesSelected.size} 项" else (store.filesFolder?.title ?: "产物")
    Route.MyFiles -> if (store.filesSelecting) "已选 ${store.filesSelected.size} 项" else (store.filesFolder?.title ?: "我的文件")
    // The subpage may be null; settingsPageTitle receives it as is and chooses the title.
    Route.Settings -> settingsPageTitle(store.settingsPage)
    // 配对中显示配对标题，否则「我的设备」
    Route.Devices -> if (DevicePairingState.open) DevicePairingState.title else "我的设备"
}

/** 毛玻璃底：柔影 + 半透明 surfaceVariant 底 + 细描边，颜色随主题。 */
@Composable
private fun Modifier.glass(shape: androidx.compose.ui.graphics.Shape): Modifier {
    // Order matters here. The shadow is drawn with clip = false before clipping so it spreads
    // outside the shape. The clip then bounds the translucent fill, and the border is drawn last
    // along the same shape.
    val cs = MaterialTheme.colorScheme
    return this
        .shadow(3.dp, shape, clip = false,
            ambientColor = Color.Black.copy(alpha = 0.06f),
            spotColor = Color.Black.copy(alpha = 0.08f))
        .clip(shape)
        .background(cs.surfaceVariant.copy(alpha = 0.92f))
        .border(0.5.dp, cs.outline.copy(alpha = 0.7f), shape)
}

/** 毛玻璃胶囊：语音回复开关 + 新对话 + 会话菜单。 */
@Composable
private fun ChatCapsule(store: AppStore, onDelete: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Menu visibility is local to the capsule, and each menu action closes the menu before it does
    // its work.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.glass(CircleShape).padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon, label and tint all come from voiceReplyEnabled, so updating that flag through
        // toggleVoiceReply is enough to redraw the button.
        CapsuleIcon(
            vector = if (store.voiceReplyEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff,
            label = if (store.voiceReplyEnabled) "语音回复:开" else "语音回复:关",
            // 开=主色；关=onSurface
            color = if (store.voiceReplyEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); store.toggleVoiceReply() },
        )
        CapsuleIcon(
            vector = Icons.Outlined.EditNote,
            label = "新对话",
            onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); store.newConversation() },
        )
        // The more button is wrapped in this Box so the DropdownMenu anchors to it rather than to
        // the whole capsule.
        Box(contentAlignment = Alignment.TopStart) {
            CapsuleIcon(
                vector = Icons.Filled.MoreHoriz,
                label = "会话菜单",
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); menuOpen = true },
            )
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, shape = RoundedCornerShape(14.dp)) {
                // 当前会话展示名（长名省略，不撑宽菜单）
                Text(store.currentThreadTitle,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).widthIn(max = 220.dp),
                    fontSize = 12.sp, color = Claw.colors.ink3, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // cid and isPinned are captured when the menu composes. The pin action writes the
                // opposite of the captured isPinned value.
                val cid = store.conversationId
                val isPinned = store.currentConversation?.pinned == true
                // Share is enabled only when there is at least one message. It sends
                // transcriptText as plain text through the system chooser, and runCatching
                // swallows any failure to start it, such as no app handling the intent.
                MenuRow("分享", Icons.Outlined.Share, enabled = store.messages.isNotEmpty()) {
                    menuOpen = false
                    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, store.transcriptText) }
                    runCatching { context.startActivity(Intent.createChooser(intent, "分享对话")) }
                }
                // Pinning needs currentConversation to exist, while archive and delete only check
                // that conversationId is non-null.
                MenuRow(if (isPinned) "取消置顶" else "置顶", Icons.Outlined.PushPin,
                    enabled = store.currentConversation != null) {
                    menuOpen = false; cid?.let { store.setConversationPinned(it, !isPinned) }
                }
                // This entry is always enabled. Calling openFolder(null) before switching route
                // makes Outputs open at its top-level list instead of a folder left open earlier,
                // since filesFolder is shared with MyFiles.
                MenuRow("文件", Icons.Outlined.AttachFile) {
                    menuOpen = false
                    // 跳到产物列表
                    store.openFolder(null); store.route = Route.Outputs
                }
                // Archive and delete both call removeConversation and differ only in the string
                // they pass. Archive acts at once, while delete first goes through the dialog in
                // ChatTopBar.
                MenuRow("归档", Icons.Outlined.Archive, enabled = cid != null) {
                    menuOpen = false; cid?.let { store.removeConversation(it, "archived") }
                }
                MenuRow("删除", Icons.Outlined.Delete, enabled = cid != null, danger = true) {
                    menuOpen = false; onDelete()
                }
            }
        }
    }
}

/** 胶囊内图标按钮：44dp 热区，按压缩放。 */
@Composable
private fun CapsuleIcon(
    vector: ImageVector,
    label: String,
    color: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    // The 44dp box is the touch target and the 22dp icon sits centred inside it. The same label is
    // used for pressable and for the icon's content description.
    Box(
        modifier = Modifier.size(44.dp).pressable(pressedScale = 0.86f, label = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, contentDescription = label, modifier = Modifier.size(22.dp), tint = color)
    }
}

/**
 * Builds one dropdown entry whose text and icon share a tint: badgeColor when danger is set,
 * onSurface otherwise. When disabled, the tint is dimmed to 38% alpha here, because an explicitly
 * passed colour would otherwise stay at full strength.
 */
@Composable
private fun MenuRow(
    label: String,
    icon: ImageVector,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val tint = if (danger) badgeColor() else MaterialTheme.colorScheme.onSurface
    DropdownMenuItem(
        text = { Text(label, color = if (enabled) tint else tint.copy(alpha = 0.38f)) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null, tint = if (enabled) tint else tint.copy(alpha = 0.38f)) },
        enabled = enabled,
    )
}

/** 次级页顶栏的内边距：左右各留 8dp 给返回钮与右侧按钮。 */
private val SecondaryHeaderPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 4.dp)

/** 次级页左上的返回钮：图标加文字。 */
@Composable
private fun BackButton(onClick: () -> Unit, modifier: Modifier, label: String, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    // Clipping comes before pressable, so anything pressable draws stays within the rounded shape.
    // The 8dp padding is applied after it, which widens the tappable area around the icon and
    // text.
    Row(
        modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .pressable(label = label, onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text label next to it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 2.dp))
    }
}
