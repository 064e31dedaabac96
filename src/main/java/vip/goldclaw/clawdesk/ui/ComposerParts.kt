/*
 * Builds the chat composer's attachment and input pieces in Jetpack Compose. Picker, camera and
 * permission launchers pass URIs or a captured cache file to store.attach, which reports for each
 * item whether it was accepted. Rejected items are counted and turned into one note in
 * store.uploadError, which every entry point clears before it starts. The camera path runs in a
 * fixed order: feature check, permission check, creating the shot file and saving its path, then
 * launching capture; the result callback reads and clears that saved path. Pending attachments
 * then render as chips, and the plus menu, text capsule and round buttons make up the rest of the
 * composer row, handing actions back to the caller's callbacks.
 */
package vip.goldclaw.clawdesk.ui

import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.AttachmentImages
import vip.goldclaw.clawdesk.AttachmentRules
import vip.goldclaw.clawdesk.PendingAttachment
import vip.goldclaw.clawdesk.PreparedAttachment

/**
 * 各附件入口（相机、照片、文件）的 launcher 接线。
 */
@Composable
internal fun rememberAttachmentLaunchers(
    store: AppStore,
): AttachmentLaunchers {
    // The composition's Context supplies the content resolver for picked URIs, the package manager
    // for the camera feature check, and the cache dir used by launchCamera.
    val context = LocalContext.current

    // Shared by the photo and file pickers. It hands each URI to store.attach one at a time and
    // counts the ones attach refuses, so one picker round gives at most one overflow note.
    fun addUris(uris: List<Uri>, asPhoto: Boolean) {
        if (uris.isEmpty()) return
        // Overflow is never silent. A fresh picker selection clears last round's note first.
        store.uploadError = null
        // Counts only refusals from store.attach. A URI whose stream can't be opened makes its
        // lambda return null, which is not counted here.
        var dropped = 0
        // The index goes into generated names only when more than one URI arrived. Three photos
        // get indices 0, 1 and 2; a single photo gets 0.
        for ((index, uri) in uris.withIndex()) {
            val resolver = context.contentResolver
            val declaredType = resolver.getType(uri)
            // Photos are always labelled image/jpeg at attach time. Files use the resolver's
            // declared type, or a guess from the display name.
            val accepted =
                if (asPhoto) {
                    // Re-encode to JPEG regardless of the declared type; keep the raw
                    // bytes if that fails.
                    store.attach(
                        name = AttachmentRules.timestampName("jpg", index = if (uris.size > 1) index else 0),
                        mime = "image/jpeg",
                    ) {
                        // No readable stream means the lambda returns null instead of an
                        // attachment.
                        val raw = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@attach null
                        // toJpeg returning null selects the raw-bytes branch below.
                        val jpeg = AttachmentImages.toJpeg(raw)
                        val finalAtt =
                            if (jpeg != null) {
                                PreparedAttachment(
                                    name = AttachmentRules.timestampName("jpg", index = if (uris.size > 1) index else 0),
                                    mime = "image/jpeg",
                                    bytes = jpeg,
                                    thumb = AttachmentImages.thumbnail(jpeg),
                                )
                            } else {
                                // Fallback when re-encoding fails: the display name (or "image"),
                                // the declared type (or octet-stream) and no thumbnail. The name
                                // and mime given to attach above stay the timestamped JPEG ones.
                                val name = resolver.queryDisplayName(uri) ?: "image"
                                PreparedAttachment(
                                    name = name,
                                    mime = declaredType ?: "application/octet-stream",
                                    bytes = raw,
                                    thumb = null,
                                )
                            }
                        finalAtt
                    }
                } else {
                    // For a URI without a display name, "文件" has no dot, so guessMime returns
                    // application/octet-stream unless the resolver declared a type.
                    val name = resolver.queryDisplayName(uri) ?: "文件"
                    val mime = declaredType ?: guessMime(name)
                    store.attach(name = name, mime = mime) {
                        val data = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@attach null
                        // A thumbnail is built only when the chosen mime starts with "image/". For
                        // example, image/png gets one and application/pdf does not.
                        PreparedAttachment(
                            name = name,
                            mime = mime,
                            bytes = data,
                            thumb = if (mime.startsWith("image/")) AttachmentImages.thumbnail(data) else null,
                        )
                    }
                }
            // A false return from attach is treated as overflow for this item.
            if (!accepted) dropped++
        }
        // Example: five files picked and two refused gives overflowNote(2), set once after the
        // loop rather than once per item.
        if (dropped > 0) store.uploadError = AttachmentRules.overflowNote(dropped)
    }

    // The picker is asked for at most four items, and take(4) also trims any longer list before it
    // reaches addUris.
    val photosLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(maxItems = 4),
        ) { uris -> addUris(uris.take(4), asPhoto = true) }

    val filesLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.GetMultipleContents(),
        ) { uris -> addUris(uris, asPhoto = false) }

    // Camera capture: the shot's file path (app-private cache) is kept in saveable
    // state so it survives rotation / process death.
    var cameraShotPath by rememberSaveable { mutableStateOf<String?>(null) }
    // Handles the capture result. The file to read comes only from cameraShotPath, which
    // launchCamera saved before the camera opened.
    val cameraLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { saved ->
            val shot = cameraShotPath?.let(::File)
            // Cleared before anything else, so a later result can never pick up this shot's path
            // again.
            cameraShotPath = null
            // Attaches only when the camera reported success and left a non-empty file. A
            // cancelled, failed or zero-byte capture goes to the cleanup branch.
            if (saved && shot != null && shot.exists() && shot.length() > 0) {
                store.uploadError = null
                // The capture is re-encoded before upload; if it can't be attached,
                // report the overflow and drop the file.
                val accepted = store.attach(
                    name = AttachmentRules.timestampName("jpg"),
                    mime = "image/jpeg",
                ) { prepareCameraShot(shot) }
                // On refusal the overflow note is set for one item, and the file is deleted in
                // case it is still in the cache.
                if (!accepted) {
                    store.uploadError = AttachmentRules.overflowNote(1)
                    shot.delete()
                }
            } else {
                // Removes any leftover or empty file so cancelled shots don't pile up in
                // cache/camera.
                shot?.delete()
            }
        }

    // Used only when the CAMERA permission is not yet granted. Approval resumes the same launch
    // path, and denial leaves a message in uploadError.
    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                // Same call as the already-granted branch, so the saved path and the picker
                // fallback behave the same either way.
                launchCamera(context, cameraLauncher, photosLauncher) { cameraShotPath = it }
            } else {
                store.uploadError = "没有相机权限,可以在系统设置里打开"
            }
        }

    // Keyed on store. The three lambdas are rebuilt only when the store changes, and they reach
    // the launchers and the saved-path state through captured references.
    return remember(store) {
        AttachmentLaunchers(
            camera = {
                store.uploadError = null
                val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                if (!hasCamera) {
                    // No camera on the device: fall back to the photo picker.
                    photosLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } else {
                    // Checked on every tap, because the user can revoke the permission in system
                    // settings between taps.
                    val granted =
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        launchCamera(context, cameraLauncher, photosLauncher) { cameraShotPath = it }
                    } else {
                        permissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                }
            },
            photos = {
                store.uploadError = null
                photosLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            files = {
                store.uploadError = null
                filesLauncher.launch("*/*")
            },
        )
    }
}

/**
 * Creates the shot file, saves its path through the callback, then starts capture through a
 * FileProvider URI; if no camera activity exists, it clears the path and opens the photo picker
 * instead.
 */
private fun launchCamera(
    context: android.content.Context,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    photosLauncher: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    remember: (String?) -> Unit,
) {
    // mkdirs is harmless if the directory already exists; the shot lives in app-private cache
    // under "camera".
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    // Millisecond timestamps give each capture its own file name.
    val shot = File(dir, "shot-${System.currentTimeMillis()}.jpg")
    // The path must be saved before launch, because the result arrives in a separate callback that
    // has no other way to know which file was written.
    remember(shot.path)
    try {
        // getUriForFile needs a FileProvider declared with the "<package>.files" authority whose
        // paths cover this cache directory; otherwise it throws IllegalArgumentException.
        cameraLauncher.launch(
            FileProvider.getUriForFile(context, "${context.packageName}.files", shot),
        )
    } catch (_: ActivityNotFoundException) {
        remember(null)  // nothing launched: drop the path
        // The tap still leads somewhere: images are chosen from the picker instead.
        photosLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
}

/**
 * Reads only DISPLAY_NAME, so column 0 is that value. An empty cursor, a null cursor or any thrown
 * exception all give null.
 */
private fun android.content.ContentResolver.queryDisplayName(uri: Uri): String? =
    runCatching {
        query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
    }.getOrNull()

/**
 * Works from the extension after the last dot, lowercased. "Report.PDF" becomes "pdf", which maps
 * to application/pdf; "README" has no dot, gives an empty extension and falls back to
 * application/octet-stream.
 */
private fun guessMime(name: String): String =
    MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

/**
 * A captured shot → prepared attachment. The file is read and deleted, then
 * re-encoded to JPEG when possible (the raw bytes are kept otherwise).
 */
private fun prepareCameraShot(shot: File): PreparedAttachment {
    val raw = shot.readBytes()
    shot.delete()
    // When toJpeg fails, the raw bytes are kept but still labelled image/jpeg, and the thumbnail
    // is built from whichever bytes were kept.
    val jpeg = AttachmentImages.toJpeg(raw) ?: raw
    return PreparedAttachment(
        name = AttachmentRules.timestampName("jpg"),
        mime = "image/jpeg",
        bytes = jpeg,
        thumb = AttachmentImages.thumbnail(jpeg),
    )
}

// ═══ 附件 chip 条 ════════════════════════════════════════════════════


/** 待发送附件，横向滚动的一行。 */
@Composable
internal fun AttachmentChipsRow(
    items: List<PendingAttachment>,
    onRemove: (String) -> Unit,
) {
    // One horizontally scrolling row. Removal is reported by localId rather than by position.
    LazyRow(
        contentPadding = PaddingValues(top = 12.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keying on localId keeps each chip's remembered state, such as its bitmap, tied to the
        // right attachment when an earlier chip is removed.
        items(items, key = { it.localId }) { attachment ->
            AttachmentChip(
                attachment = attachment,
                onRemove = { onRemove(attachment.localId) },
            )
        }
    }
}

/**
 * 图片为 60×60 缩略图方块，其余文件为单行 34 高的胶囊；失败时描红边或显示错误文字。
 */
@Composable
private fun AttachmentChip(
    attachment: PendingAttachment,
    onRemove: () -> Unit,
) {
    val theme = MaterialTheme.colorScheme
    val radius = 12.dp
    // The square tile needs a thumbnail or an upload still in progress. An image that finished
    // without a thumb, such as a failed one, drops to the capsule so its error text can be shown.
    val isImageTile = attachment.isImage && (attachment.thumb != null || attachment.uploading)
    if (isImageTile) {
        val shape = RoundedCornerShape(radius)
        Box(
            modifier =
                Modifier
                    .size(60.dp)
                    .clip(shape)
                    .background(theme.surfaceVariant)
                    .then(
                        if (attachment.error != null) Modifier.border(2.dp, theme.error, shape) else Modifier,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            val thumb = attachment.thumb
            if (thumb != null) {
                // Wraps the bitmap once per thumb instance, not on every recomposition.
                val bitmap = remember(thumb) { thumb.asImageBitmap() }
                Image(
                    bitmap = bitmap,
                    contentDescription = attachment.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // While uploading, a translucent black layer dims the thumbnail and a white spinner
            // sits centred over it.
            if (attachment.uploading) {
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
            // The outer 3dp padding insets the 18dp button from the tile corner, and the inner 3dp
            // padding shrinks the glyph to 12dp inside the dark circle.
            Icon(
                Icons.Filled.Close,
                contentDescription = "移除附件",
                modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).size(18.dp).clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onRemove).padding(3.dp),
                tint = Color.White,
            )
        }
    } else {
        // File / failed chip.
        val tone = if (attachment.error != null) theme.error else theme.onSurface
        // Capsule for files and for images that can't tile. Its colour tone switches to the
        // theme's error colour whenever error is set.
        Row(
            modifier =
                Modifier
                    .height(34.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(theme.surfaceVariant)
                    .padding(horizontal = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading slot shows a spinner during upload; otherwise it shows a warning icon on
            // error and a paperclip if not.
            if (attachment.uploading) {
                ClawSpinner(modifier = Modifier.size(14.dp))
            } else {
                Icon(
                    imageVector =
                        if (attachment.error != null) Icons.Outlined.WarningAmber else Icons.Outlined.AttachFile,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = tone,
                )
            }
            Spacer(Modifier.width(6.dp))
            // The error text replaces the file name. Either is one line, ellipsized at 150dp.
            Text(
                text = attachment.error ?: attachment.name,
                color = tone,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 150.dp),
            )
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.Filled.Close,
                contentDescription = "移除附件",
                modifier = Modifier.size(18.dp).clip(CircleShape).clickable(onClick = onRemove).padding(2.dp),
                tint = theme.onSurfaceVariant,
            )
        }
    }
}

// ═══ 「+」浮出菜单 ════════════════════════════════════════════════════


@Composable
internal fun ComposerPlusMenu(
    enabled: Boolean,
    launchers: AttachmentLaunchers,
    onMusic: () -> Unit,
    onCreateImage: () -> Unit,
    /** "录音转写"入口；为 null 时菜单里不显示这一项。 */
    onRecording: (() -> Unit)? = null,
    /** 录音已在进行时，菜单项文字改为"录音转写中 · 打开"。 */
    recordingActive: Boolean = false,
) {
    // Local expanded flag. It is set by pressing the button and cleared by dismissing the menu or
    // choosing any item.
    var open by remember { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    Box {
        Box(
            modifier =
                Modifier
                    .minimumInteractiveComponentSize()
                    .pressable(enabled = enabled, pressedScale = 0.85f) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        open = true
                    },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "添加附件",
                modifier = Modifier.size(25.dp),
                tint =
                    MaterialTheme.colorScheme.onSurface.copy(
                        alpha = if (enabled) 1f else 0.38f,
                    ),
            )
        }
        // 菜单相对按钮向上偏移 6dp。
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            offset = DpOffset(0.dp, (-6).dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            // Every item closes the menu before running its action, so a picker or another screen
            // never opens over an expanded menu.
            PlusItem(label = "相机", icon = Icons.Outlined.CameraAlt) {
                open = false
                launchers.camera()
            }
            PlusItem(label = "照片", icon = Icons.Outlined.PhotoLibrary) {
                open = false
                launchers.photos()
            }
            PlusItem(label = "创作音乐", icon = Icons.Outlined.MusicNote) {
                open = false
                onMusic()
            }
            PlusItem(label = "文件", icon = Icons.Outlined.AttachFile) {
                open = false
                launchers.files()
            }
            PlusItem(label = "创建图片", icon = Icons.Outlined.AddPhotoAlternate) {
                open = false
                onCreateImage()
            }
            // Left out entirely when onRecording is null; recordingActive only changes the label
            // text.
            onRecording?.let { record ->
                // 录音进行中时文字带上状态。
                PlusItem(
                    label = if (recordingActive) "录音转写中 · 打开" else "录音转写",
                    icon = Icons.Outlined.GraphicEq,
                ) {
                    open = false
                    record()
                }
            }
        }
    }
}

@Composable
private fun PlusItem(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // A 180dp minimum width keeps short labels such as "相机" from making a narrow menu.
    DropdownMenuItem(
        text = { Text(label, fontSize = 16.sp) },
        onClick = onClick,
        leadingIcon =
            {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                )
            },
        modifier = Modifier.widthIn(min = 180.dp),
    )
}

// ═══ 胶囊文本 ════════════════════════════════════════════════════════


@Composable
internal fun ComposerField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val theme = MaterialTheme.colorScheme
    // A private interaction source paired with indication = null makes the whole capsule tappable
    // with no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            modifier
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(theme.surfaceVariant)
                .clickable(interactionSource = interaction, indication = null) {
                    // requestFocus throws IllegalStateException if the requester isn't attached
                    // yet; runCatching ignores that tap instead of crashing.
                    runCatching { focus.requestFocus() }
                }.padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn behind the text field in the same Box and disappears as soon as
        // value has any text.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = theme.onSurfaceVariant.copy(alpha = 0.75f),
                fontSize = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The field keeps its own selection; when the text is changed from
        // outside, it is reset with the cursor at the end.
        var field by
            remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
        // Example: the caller clears value to "" after sending, so field becomes "" with the
        // cursor at 0. Edits typed here already match value and leave the selection alone.
        if (field.text != value) {
            field = TextFieldValue(value, TextRange(value.length))
        }
        // Selection-only changes, such as moving the cursor, update the local field without
        // calling the caller; only real text changes go through onValueChange.
        BasicTextField(
            value = field,
            onValueChange = {
                field = it
                if (it.text != value) onValueChange(it.text)
            },
            cursorBrush = SolidColor(theme.primary),
            textStyle = TextStyle(color = theme.onSurface, fontSize = 17.sp),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 30.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .focusRequester(focus),
            maxLines = 5,
        )
    }
}

// ═══ 圆形主按钮 ══════════════════════════════════════════════════════


@Composable
internal fun AccentRoundButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    containerColor: Color? = null,
    contentColor: Color? = null,
    onClick: () -> Unit,
) {
    val theme = MaterialTheme.colorScheme
    val haptics = LocalHapticFeedback.current
    // Null colours default to the theme's primary and onPrimary pair.
    val container = containerColor ?: theme.primary
    val onContainer = contentColor ?: theme.onPrimary
    Box(
        modifier =
            Modifier
                .size(40.dp)
                .pressable(enabled = enabled, pressedScale = 0.88f, label = description) {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onClick()
                },
        contentAlignment = Alignment.Center,
    ) {
        // A 36dp circle inside the 40dp press area. When disabled, only the fill fades to 35% and
        // the icon keeps full colour.
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(container.copy(alpha = if (enabled) 1f else 0.35f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = description,
                modifier = Modifier.size(19.dp),
                tint = onContainer,
            )
        }
    }
}

/**
 * 停止按钮；busy 时禁用、变淡并以转圈代替停止图标。
 */
@Composable
internal fun StopRoundButton(
    busy: Boolean,
    onClick: () -> Unit,
) {
    val theme = MaterialTheme.colorScheme
    val haptics = LocalHapticFeedback.current
    // Pressing is off while busy, so repeated stop taps can't be sent while a stop is already in
    // progress.
    Box(
        modifier =
            Modifier
                .size(40.dp)
                .pressable(enabled = !busy, pressedScale = 0.88f, label = "停止") {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onClick()
                },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(theme.primary.copy(alpha = if (busy) 0.55f else 1f)),
            contentAlignment = Alignment.Center,
        ) {
            // A spinner replaces the stop glyph while busy, over a fill faded to 55%.
            if (busy) {
                ClawSpinner(size = 18.dp, color = theme.onPrimary)
            } else {
                Icon(
                    imageVector = Icons.Rounded.Stop,
                    contentDescription = "停止",
                    modifier = Modifier.size(22.dp),
                    tint = theme.onPrimary,
                )
            }
        }
    }
}

/**
 * A getter, so every read returns the current Material ArrowUpward vector; CallIcon below works
 * the same way with the Call icon.
 */
internal val SendIcon: ImageVector get() = Icons.Default.ArrowUpward

internal val CallIcon: ImageVector get() = Icons.Filled.Call

// 通话按钮绿：深色主题 #06AD56，浅色主题 #07C160。
@Composable
internal fun callButtonGreen(): Color = if (LocalAppDark.current) Color(0xFF06AD56) else Color(0xFF07C160)
