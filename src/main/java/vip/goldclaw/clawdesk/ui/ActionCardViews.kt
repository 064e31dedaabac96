/*
 * Draws pending email action cards and lets the user copy, edit, confirm or cancel each one, and
 * open its attachments. ActionCardCenter holds the per-card state, keyed by action id: busy flags,
 * drafts, editing flags and notices. ActionCardPolicy turns an action and that state into a
 * presentation object, which decides the note, the error row, the buttons and whether editing is
 * offered. The read-only view shows the draft applied over the original email, and edit fields
 * write each keystroke back into the draft. Attachments are downloaded into a per-action cache
 * directory, where a non-empty file is reused, and are then decoded into thumbnails or handed to
 * onPreview.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import java.io.File
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.cards.ActionCardCenter
import vip.goldclaw.clawdesk.cards.ActionCardPolicy
import vip.goldclaw.clawdesk.cards.PendingAction
import vip.goldclaw.clawdesk.net.CardsApi

/**
 * 行动卡(邮件):圆角描边框 + 分隔线布局。头栏(邮件图标/复制/编辑开关) →
 * 字段行组(致/主题,抄送/密送有值才渲染) → 正文 → 附件条(图片带缩略图,
 * 点开走预览) → 通知区(转圈+提示文字) → 错误行 → 双按钮(取消/确认)。
 */
@Composable
internal fun ActionCards(actions: List<PendingAction>, onPreview: (PreviewFile) -> Unit) {
    // Each action goes through ActionCardCenter.effective before it is drawn, so the card shows
    // that result rather than the raw list item.
    Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        actions.forEach { ActionCard(ActionCardCenter.effective(it), onPreview) }
    }
}

@Composable
private fun ActionCard(action: PendingAction, onPreview: (PreviewFile) -> Unit) {
    val C = Claw.colors
    val fs = LocalChatFontScale.current
    val id = action.id
    // All lookups use the action id, so two actions with the same id would share busy, draft,
    // editing and notice state.
    val busy = ActionCardCenter.busy[id]
    val draft = ActionCardCenter.drafts[id]
    // A missing editing entry counts as not editing.
    val isEditing = ActionCardCenter.editing[id] == true
    val notice = ActionCardCenter.notices[id]
    val p = ActionCardPolicy.presentation(action, busy, notice)
    // The copy text, the read-only fields and the attachment strip all use this merged email, not
    // action.email directly.
    val email = ActionCardPolicy.applying(draft, action.email)

    // 处于发送中且本地没有进行中的操作时,轮询直到状态落定
    LaunchedEffect(id, action.status, busy) {
        // Compose cancels and restarts this effect whenever id, status or busy changes. When a
        // local operation starts, busy becomes non-null, which stops any running poll; polling
        // resumes once busy clears while the status still maps to Sending.
        if (busy == null &&
            ActionCardPolicy.status(action.status) == ActionCardPolicy.Status.Sending) {
            ActionCardCenter.pollWhileSending(id)
        }
    }

    // 复制反馈态
    val clipboard = LocalClipboardManager.current
    // Keyed by id, so a different action placed in this slot starts with the label reset.
    var copied by remember(id) { mutableStateOf(false) }
    // The effect is keyed on copied, so clicking again while it is already true does not restart
    // the 1600 ms timer; the label reverts 1600 ms after the first click.
    LaunchedEffect(copied) { if (copied) { delay(1600); copied = false } }

    val shape = RoundedCornerShape(CARD_CORNER)
    // Clipping comes before the background so the fill follows the rounded corners; the width
    // fills the parent up to CARD_MAX_WIDTH.
    Column(
        Modifier.widthIn(max = CARD_MAX_WIDTH).fillMaxWidth()
            .clip(shape).background(C.elevated)
            .border(1.dp, C.hair, shape),
    ) {
        // ── 头栏
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.MailOutline, null, Modifier.size(18.dp), C.accent)
            Spacer(Modifier.width(7.dp))
            Text("电子邮件", fontSize = (15 * fs).sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(ActionCardPolicy.copyText(email)))
                copied = true
            }) { Text(if (copied) "已复制" else "复制") }
            // The edit toggle appears only when the policy allows editing. Starting an edit passes
            // the whole action, while ending it needs only the id.
            if (p.canEdit) {
                TextButton(onClick = {
                    if (isEditing) ActionCardCenter.endEdit(id)
                    else ActionCardCenter.beginEdit(action)
                }) {
                    if (isEditing) {
                        Icon(Icons.Outlined.CheckCircle, null, Modifier.size(15.dp), C.accent)
                        Spacer(Modifier.width(4.dp))
                        Text("完成", color = C.accent, fontSize = 13.sp)
                    } else {
                        Icon(Icons.Outlined.Edit, null, Modifier.size(15.dp), C.accent)
                        Spacer(Modifier.width(4.dp))
                        Text("编辑", color = C.accent, fontSize = 13.sp)
                    }
                }
            }
        }
        Divider()

        // ── 内容区:编辑表单 / 只读字段组
        if (isEditing && draft != null) {
            // hasHtml is read from the original email, not the draft, so the plain-text hint
            // depends only on the original.
            EditFields(id, draft, hasHtml = action.email.hasHtml)
        } else {
            // The recipient row is always shown, even when the list is empty. The CC and BCC rows
            // appear only when they have entries.
            ReadonlyField("致", ActionCardPolicy.joinAddresses(email.to))
            if (email.cc.isNotEmpty()) ReadonlyField("抄送", ActionCardPolicy.joinAddresses(email.cc))
            if (email.bcc.isNotEmpty()) ReadonlyField("密送", ActionCardPolicy.joinAddresses(email.bcc))
            val sub = email.subject
            // A blank subject, such as one made only of spaces, is shown as the placeholder text.
            ReadonlyField("主题", sub.ifBlank { "(无主题)" })
            Text(email.text, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                fontSize = (15.5f * fs).sp, lineHeight = (23 * fs).sp)
        }

        // ── 附件条(有附件才出现)
        if (email.attachments.isNotEmpty()) {
            Divider()
            Attachments(action, email.attachments, onPreview)
        }

        // ── 通知区
        val note = p.note
        // A single divider separates the lower area from the content. It appears if any of note,
        // error or buttons is present, so a card with none of them has no trailing divider.
        if (note != null || p.errorText != null || p.showsButtons) Divider()
        if (note != null) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The spinner and the success icon are checked separately, so a spinning success
                // note would show both.
                if (p.noteSpinning) { ClawSpinner(size = 14.dp); Spacer(Modifier.width(6.dp)) }
                if (p.noteTone == ActionCardPolicy.Tone.Success) {
                    Icon(Icons.Outlined.CheckCircle, null, Modifier.size(15.dp), C.accent)
                    Spacer(Modifier.width(5.dp))
                }
                // The note's color follows its tone: success uses ink, error uses badge and muted
                // uses ink2.
                Text(note, color = when (p.noteTone) {
                    ActionCardPolicy.Tone.Success -> C.ink
                    ActionCardPolicy.Tone.Error -> C.badge
                    ActionCardPolicy.Tone.Muted -> C.ink2
                }, fontSize = 13.5.sp)
            }
        }

        // ── 错误行
        val err = p.errorText
        if (err != null) {
            Text(err, Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp),
                color = C.badge, fontSize = 13.sp)
        }

        // ── 双按钮:取消(左)/确认(右)
        if (p.showsButtons) {
            // The two buttons have equal weight and share one enabled flag. In each button, a
            // spinner replaces the label, and a null title renders as empty text.
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                val btnShape = RoundedCornerShape(10.dp)
                OutlinedButton(onClick = { ActionCardCenter.cancel(action) },
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = p.buttonsEnabled, shape = btnShape) {
                    if (p.secondarySpinning) ClawSpinner(size = 16.dp)
                    else Text(p.secondaryTitle.orEmpty(), fontSize = 14.5.sp)
                }
                Button(onClick = { ActionCardCenter.confirm(action) },
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = p.buttonsEnabled, shape = btnShape,
                    colors = ButtonDefaults.buttonColors(containerColor = C.accent, contentColor = C.onAccent)) {
                    if (p.primarySpinning) ClawSpinner(size = 16.dp, color = C.onAccent)
                    else Text(p.primaryTitle.orEmpty(), fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun Divider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Claw.colors.hair))
}

@Composable
private fun ReadonlyField(label: String, value: String) {
    // Each field draws its own divider below it, so the body text that follows the subject row is
    // already separated from it.
    val C = Claw.colors; val fs = LocalChatFontScale.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top) {
        Text("$label:", color = C.ink2, fontSize = (14.5f * fs).sp)
        Text(value, fontSize = (14.5f * fs).sp, modifier = Modifier.weight(1f))
    }
    Divider()
}

/** 编辑态四字段表单;有 HTML 原稿时给一行温和提示(改正文后发的是纯文本版) */
@Composable
private fun EditFields(id: String, draft: ActionCardPolicy.Draft, hasHtml: Boolean) {
    val C = Claw.colors
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every change goes through updateDraft using copy, so the draft held in ActionCardCenter
        // is the only source of these field values; BCC has no field here.
        OutlinedTextField(value = draft.to, onValueChange = { v -> ActionCardCenter.updateDraft(id) { it.copy(to = v) } },
            modifier = Modifier.fillMaxWidth(), label = { Text("致") }, singleLine = true)
        OutlinedTextField(value = draft.cc, onValueChange = { v -> ActionCardCenter.updateDraft(id) { it.copy(cc = v) } },
            modifier = Modifier.fillMaxWidth(), label = { Text("抄送") }, singleLine = true)
        OutlinedTextField(value = draft.subject, onValueChange = { v -> ActionCardCenter.updateDraft(id) { it.copy(subject = v) } },
            modifier = Modifier.fillMaxWidth(), label = { Text("主题") }, singleLine = true)
        OutlinedTextField(value = draft.text, onValueChange = { v -> ActionCardCenter.updateDraft(id) { it.copy(text = v) } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp), label = { Text("正文") })
        if (hasHtml) {
            Text("原稿带排版,改了正文后会按纯文本发送", color = C.ink2, fontSize = 12.sp)
        }
    }
}

@Composable
private fun Attachments(action: PendingAction, list: List<String>, onPreview: (PreviewFile) -> Unit) {
    val C = Claw.colors
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // One error slot serves all chips of this card, so the result of the latest open attempt
    // replaces any earlier message.
    var err by remember(action.id) { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 汇总行(纸夹图标 + 灰字,最多两行截断)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.AttachFile, null, Modifier.size(15.dp), C.ink2)
            Spacer(Modifier.width(4.dp))
            Text("附件:${ActionCardPolicy.attachmentsLine(list)}", color = C.ink2, fontSize = 13.5.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // 芯片条:图片=72dp 方块缩略图;其他文件=文字芯片
        Row(Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is both the download index and the cache-file prefix, so it must match the
            // attachment's position on the server side of CardsApi.
            list.forEachIndexed { i, name ->
                if (ActionCardPolicy.isImageAttachment(name)) {
                    // The bitmap stays null until decoding finishes; until then the clip icon is
                    // shown.
                    var bmp by remember(action.id, i) { mutableStateOf<ImageBitmap?>(null) }
                    LaunchedEffect(action.id, i) {
                        // Any failure in download or decode is swallowed, and so is a null result
                        // from decodeFile; in every such case the chip keeps its placeholder icon.
                        runCatching {
                            withContext(Dispatchers.IO) { decodeAttachment(i, name, ctx, action) }
                        }.getOrNull()?.let { bmp = it.asImageBitmap() }
                    }
                    Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(C.fill)
                        .clickable { openAttachment(scope, ctx, action, onPreview, i, name) { err = it } },
                        contentAlignment = Alignment.Center) {
                        val b = bmp
                        if (b != null) {
                            Image(b, name, Modifier.size(72.dp), contentScale = ContentScale.Crop)
                        } else {
                            Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp), C.ink3)
                        }
                    }
                } else {
                    Text(name, Modifier.clip(RoundedCornerShape(8.dp)).background(C.fill)
                        .clickable { openAttachment(scope, ctx, action, onPreview, i, name) { err = it } }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                        fontSize = 13.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        err?.let { Text(it, color = C.badge, fontSize = 12.sp) }
    }
}

/** 取附件到缓存后解码成位图 */
private suspend fun decodeAttachment(
    index: Int, name: String, ctx: android.content.Context, action: PendingAction,
): Bitmap? {
    // If the cached file is missing, the file is downloaded first; the whole file is then decoded
    // at full size.
    val f = fetchAttachment(ctx, action, index, name)
    return BitmapFactory.decodeFile(f.path)
}

/** 拉附件落缓存;已有非空文件时直接复用 */
internal suspend fun fetchAttachment(
    ctx: android.content.Context, action: PendingAction, index: Int, name: String,
): File = withContext(Dispatchers.IO) {
    // Files are cached at cacheDir/action-attachments/<sanitized id>/<index>-<sanitized name>.
    // Attachment 2 named a.png becomes 2-a.png if sanitizing leaves the name unchanged, and the
    // index prefix keeps same-named attachments apart.
    val dir = File(ctx.cacheDir, "action-attachments/${ActionCardPolicy.safeAttachmentFileName(action.id)}")
    dir.mkdirs()
    val f = File(dir, "$index-${ActionCardPolicy.safeAttachmentFileName(name)}")
    // A zero-length file is treated as missing and downloaded again. downloadAtomically hands a
    // temporary file to CardsApi.downloadActionAttachment, which writes the content into it.
    if (!f.exists() || f.length() <= 0L) {
        f.downloadAtomically { tmp -> CardsApi.downloadActionAttachment(action.id, index, tmp) }
    }
    f
}

internal fun openAttachment(
    scope: kotlinx.coroutines.CoroutineScope, ctx: android.content.Context,
    action: PendingAction, onPreview: (PreviewFile) -> Unit, index: Int, name: String,
    setErr: (String?) -> Unit,
) {
    // The coroutine runs in the caller's composition scope. On success, the error is cleared and
    // the preview receives the display name and the cached path. On any failure, a fixed message
    // replaces the error.
    scope.launch {
        runCatching { fetchAttachment(ctx, action, index, name) }
            .onSuccess { f -> setErr(null); onPreview(PreviewFile(name, f.path, null)) }
            .onFailure { setErr("附件取不到了(可能已被移动或删除)") }
    }
}
