/*
 * Renders the queued-work cards above the composer, each with steer, edit and delete actions, plus
 * drag-to-reorder, a collapse disclosure and a timed notice row. QueueCardStack reads rows, busy
 * flags, the editing key and the notice from AppStore, and sends every tap back as a store call.
 * QueueCards supplies the rules: which actions are enabled, titles, the drag target and how many
 * rows are visible. Drag state is held in local remembered state and reorders the displayed list
 * while dragging, then reaches the store only once, on drag end. EditingCard replaces a row's
 * content while the store's editing key matches that row, and CardIcon draws each action button.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.cards.QueueCards

/**
 * Sets the minimum height of a card row, and in pixels, how far a finger must move to step one
 * slot while dragging. Changing it changes both the layout and the drag sensitivity.
 */
private val QUEUE_ROW_HEIGHT = 46.dp

// Queued-work cards directly above the composer:
//
//   • queued cards offer steer + edit; every card offers delete;
//   • inline editing: the edit icon swaps the card's text field in place
//     with Cancel and a disabled-while-busy Save;
//   • dragging the handle reorders the draggable cards (`reorderQueueCards`);
//   • collapse: a disclosure row shows or hides the cards beyond the visible count;
//   • a notice row for queue actions, auto-dismissed after 4 s.
@Composable
fun QueueCardStack(store: AppStore) {
    val rows = store.queueCardRows
    val notice = store.queueNotice

    // Auto-dismiss the queue notice after 4 s.
    LaunchedEffect(notice) {
        if (notice == null) return@LaunchedEffect
        delay(4_000)
        // Clears the notice only if it is still the one this wait started for, so a newer notice
        // set meanwhile is not wiped. A new notice also changes the effect key, which restarts the
        // 4 s wait.
        if (store.queueNotice == notice) store.queueNotice = null
    }

    // With no cards and no notice, nothing is drawn, not even the background or the bottom spacer.
    if (rows.isEmpty() && notice == null) return

    val c = Claw.colors
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Pixel size of one row slot, used to turn vertical drag distance into an index shift and
    // back.
    val rowHeightPx = with(density) { QUEUE_ROW_HEIGHT.toPx() }

    // expanded is local UI state; dragKey, dragOffset and dragOrder are non-null or non-zero only
    // during a drag and are reset together on end and on cancel.
    var expanded by remember { mutableStateOf(false) }
    var dragKey by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    var dragOrder by remember { mutableStateOf<List<String>?>(null) }

    // Keys of the cards QueueCards allows to move, given sync state, each card's busy state and
    // the card being edited, kept in row order. Both the drag start order and the index math use
    // this list.
    val draggable = rows.filter {
        QueueCards.draggable(it, store.queueSynced, store.queueCardBusyFor(it.key), store.queueEditingKey)
    }.map { it.key }

    // Render order mid-drag = the drag's order (reduced to current rows) + the rest.
    val order = dragOrder
    // Example: rows [a,b,c,d], draggable [a,b,c], dragOrder [b,a,c] gives display [b,a,c,d]. Keys
    // in the drag order that have vanished from rows are dropped by mapNotNull, and rows outside
    // the drag order are appended after it.
    val display = if (order != null) {
        val reduced = order.mapNotNull { key -> rows.firstOrNull { it.key == key } }
        reduced + rows.filter { it.key !in order }
    } else rows
    // visibleCount turns the display size, the expanded flag and whether a drag is active into the
    // number of rows to draw and the number left hidden.
    val (visible, hidden) = QueueCards.visibleCount(display.size, expanded, dragKey != null)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .background(c.fill)
            .animateContentSize(),
    ) {
        // The card list is capped at 280 dp and scrolls only when expanded; collapsed, it relies
        // on visibleCount to keep the list short.
        Column(
            modifier = Modifier
                .heightIn(max = 280.dp)
                .then(if (expanded) Modifier.verticalScroll(rememberScrollState()) else Modifier),
        ) {
            // key(row.key) keeps each card's composition, including its drag handle's
            // pointerInput, tied to the card rather than the slot. That way a gesture keeps
            // running as the dragged card moves to a new position in display.
            display.take(visible).forEachIndexed { index, row ->
                key(row.key) {
                    // A 1 dp divider goes before every row except the first.
                    if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(c.hair))
                    val busy = store.queueCardBusyFor(row.key)
                    val editing = store.queueEditingKey == row.key
                    val isDragging = dragKey == row.key
                    val rowModifier = if (isDragging) {
                        Modifier
                            .offset {
                                // The dragged card is already placed in its new slot, so the
                                // finger offset is reduced by the slots it moved. Example, with
                                // rowHeightPx 100 and dragging the first of [a,b,c]: offset 130,
                                // and dragTarget moves it to index 1. indexDelta is 1, and the
                                // drawn offset is 130 − 100 = 30 px, which keeps the card under
                                // the finger. The offset lambda reads state at layout time.
                                val indexDelta = (dragOrder?.indexOf(row.key) ?: 0) -
                                    draggable.indexOf(row.key)
                                IntOffset(
                                    0,
                                    (dragOffset - indexDelta * rowHeightPx).roundToInt(),
                                )
                            }
                            .graphicsLayer { scaleX = 1.02f; scaleY = 1.02f }
                            .shadow(6.dp)
                            .background(c.elevated)
                    } else Modifier
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(rowModifier)
                            .padding(start = 4.dp, end = 4.dp),
                    ) {
                        if (editing) {
                            EditingCard(store = store, row = row, busy = busy)
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth().heightIn(min = QUEUE_ROW_HEIGHT),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Drag handle: dragging reorders the draggable cards,
                                // shown only when at least two of them can move.
                                val canDrag = draggable.size >= 2 && row.key in draggable
                                // The handle appears only when at least two cards can move and
                                // this card is one of them; otherwise a spacer keeps the text
                                // aligned.
                                if (canDrag) {
                                    val key = row.key
                                    Box(
                                        modifier = Modifier
                                            .size(width = 32.dp, height = QUEUE_ROW_HEIGHT)
                                            .pointerInput(key, draggable) {
                                                // onDragStart seeds the drag order with the current
                                                // draggable list, and onDragCancel discards the
                                                // whole drag without touching the store.
                                                detectDragGestures(
                                                    onDragStart = {
                                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                        dragKey = key
                                                        dragOffset = 0f
                                                        dragOrder = draggable
                                                    },
                                                    onDragEnd = {
                                                        val finalOrder = dragOrder
                                                        dragKey = null
                                                        dragOffset = 0f
                                                        dragOrder = null
                                                        if (finalOrder != null && finalOrder != draggable) {
                                                            // Commits only when the drop order differs from the
                                                            // starting order, so a drag released in place makes
                                                            // no store call.
                                                            store.reorderQueueCards(finalOrder)
                                                        }
                                                    },
                                                    onDragCancel = {
                                                        dragKey = null
                                                        dragOffset = 0f
                                                        dragOrder = null
                                                    },
                                                    onDrag = { change, dragAmount ->
                                                        change.consume()
                                                        dragOffset += dragAmount.y
                                                        val from = draggable.indexOf(key)
                                                        val raw = QueueCards.dragTarget(
                                                            from, dragOffset, rowHeightPx, draggable.size,
                                                        )
                                                        val next = QueueCards.move(draggable, from, raw)
                                                        if (next != dragOrder) {
                                                            // next is always computed from the original
                                                            // draggable list and the start index, so the order
                                                            // is one move away from the start. The tick fires
                                                            // only when that order changes, once per slot
                                                            // crossed rather than on every pointer move.
                                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                        }
                                                        dragOrder = next
                                                    },
                                                )
                                            },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(
                                            Icons.Outlined.DragIndicator,
                                            contentDescription = "拖动排序",
                                            modifier = Modifier.size(18.dp),
                                            tint = c.ink3,
                                        )
                                    }
                                } else {
                                    // Keeps the title aligned with handle-less cards when no
                                    // handle is shown.
                                    Spacer(Modifier.width(10.dp))
                                }
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(vertical = 6.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // QueueCards.title builds the text from the message and
                                        // file count. weight(1f, fill = false) lets a short title
                                        // leave the paperclip count right after it, while a long
                                        // one is ellipsized to one line.
                                        Text(
                                            text = QueueCards.title(row.message, row.fileCount),
                                            modifier = Modifier.weight(1f, fill = false),
                                            fontSize = 14.5.sp,
                                            fontWeight = FontWeight.Medium,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                        )
                                        // The attachment icon and count appear only when the card
                                        // carries files.
                                        if (row.fileCount > 0) {
                                            Spacer(Modifier.width(6.dp))
                                            Icon(
                                                Icons.Outlined.AttachFile,
                                                contentDescription = null,
                                                modifier = Modifier.size(13.dp),
                                                tint = c.ink2,
                                            )
                                            Text(
                                                text = row.fileCount.toString(),
                                                color = c.ink2,
                                                fontSize = 12.sp,
                                            )
                                        }
                                    }
                                    // Status text from QueueCards.secondLine, given the busy state
                                    // and whether the store recorded a failed delete for this key.
                                    // A missing map entry counts as no failure, and null means the
                                    // line is left out.
                                    val second =
                                        QueueCards.secondLine(row, busy, store.queueDeleteFailed[row.key] == true)
                                    if (second != null) {
                                        Text(
                                            text = second,
                                            color = c.ink2,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                        )
                                    }
                                }
                                // Actions by state: queued shows steer + edit; every card
                                // shows delete. Delete failure surfaces on the secondary line.
                                if (row.state == "queued") {
                                    // steer carries both enabled and a help text, computed from
                                    // steer readiness, sync state, busy state and the editing key.
                                    val steer = QueueCards.steer(
                                        row, store.queueSteerReady, store.queueSynced, busy, store.queueEditingKey,
                                    )
                                    // The disabled steer tap surfaces the diagnosis as a notice.
                                    CardIcon(
                                        Icons.Outlined.NearMe,
                                        description = "引导:立即送给管家,当前任务不中断",
                                        enabled = steer.enabled,
                                        busy = busy == QueueCards.Busy.Steering,
                                        onClick = {
                                            if (steer.enabled) {
                                                // Steering is sent only when enabled. A disabled tap
                                                // puts the help text into the notice row, unless the
                                                // help is just the button's own description, in
                                                // which case the tap does nothing.
                                                store.steerQueueCard(row.key)
                                            } else if (steer.help != "引导:立即送给管家,当前任务不中断") {
                                                store.queueNotice = steer.help
                                            }
                                        },
                                    )
                                    // Starting an edit makes this card the store's editing key, so
                                    // on the next composition the row renders EditingCard instead.
                                    val edit = QueueCards.edit(row, store.queueSynced, busy, store.queueEditingKey)
                                    CardIcon(
                                        Icons.Outlined.Edit,
                                        description = "编辑",
                                        enabled = edit.enabled,
                                        onClick = { if (edit.enabled) store.beginQueueEdit(row.key) },
                                    )
                                }
                                // Delete applies to cards in every state, not just queued ones,
                                // and its spinner shows while the card is busy deleting.
                                val delete = QueueCards.delete(row, busy, store.queueEditingKey)
                                CardIcon(
                                    Icons.Outlined.DeleteOutline,
                                    description = "删除",
                                    enabled = delete.enabled,
                                    busy = busy == QueueCards.Busy.Deleting,
                                    onClick = { if (delete.enabled) store.deleteQueueCard(row.key) },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Disclosure — only when there is something to disclose.
        if (hidden > 0 || (expanded && display.size > 3)) {
            // The disclosure appears when cards are hidden, or when expanded with more than three,
            // so the list can be collapsed again. Tapping it toggles expanded, which visibleCount
            // then uses.
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.hair))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When cards are hidden, the label from collapseMore uses the hidden count and the
                // arrow points down; otherwise it shows the collapse label with an up arrow.
                Text(
                    text = if (hidden > 0) QueueCards.collapseMore(hidden) else "收起",
                    modifier = Modifier.weight(1f),
                    color = c.ink2,
                    fontSize = 13.sp,
                )
                Icon(
                    if (hidden > 0) Icons.Outlined.ExpandMore else Icons.Outlined.ExpandLess,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.ink2,
                )
            }
        }

        // Queue notice row.
        if (notice != null) {
            // Shown in amber and cleared by the effect at the top four seconds after it appears.
            Text(
                text = notice,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = Color(0xFFE08A00),
                fontSize = 12.5.sp,
            )
        }
        // Bottom padding inside the rounded panel, drawn whenever the stack is shown.
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Draws a 38 dp tap target that shows a spinner instead of the icon while busy. The click always
 * calls onClick; enabled only dims the tint, so each caller checks enabled itself, as the steer
 * button does to show its help on a disabled tap.
 */
@Composable
private fun CardIcon(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Claw.colors
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClickLabel = description, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            ClawSpinner(size = 15.dp)
        } else {
            Icon(
                icon,
                contentDescription = description,
                modifier = Modifier.size(19.dp),
                tint = if (enabled) c.ink2 else c.ink3.copy(alpha = 0.5f),
            )
        }
    }
}

/** Inline edit-card editor: a text field of up to six lines, Cancel, and a
 *  Save that is disabled while busy or when the save decision disables it. */
@Composable
private fun EditingCard(store: AppStore, row: QueueCards.Row, busy: QueueCards.Busy?) {
    val c = Claw.colors
    // The requester is remembered with this editor, so the focus effect below targets the same
    // field across recompositions.
    val focus = remember { FocusRequester() }
    // Focus the field as the editor opens; a failed request is ignored.
    LaunchedEffect(row.key) { runCatching { focus.requestFocus() } }

    val base = store.queueEditBase?.takeIf { it.key == row.key }
    // Save is judged against the cached edit base when it belongs to this row,
    // otherwise against the row's own text and file count.
    val decision = QueueCards.saveDecision(
        store.queueEditText,
        base?.original ?: row.message,
        base?.fileCount ?: row.fileCount,
    )
    // Any busy state blocks saving, as does a Disabled decision from saveDecision; every other
    // decision leaves Save enabled.
    val saveDisabled = busy != null || decision == QueueCards.SaveDecision.Disabled

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The text is stored in the store's queueEditText, so each keystroke writes the store, and
        // Save and the decision above read that value. The field is read-only while the card is
        // busy.
        OutlinedTextField(
            value = store.queueEditText,
            onValueChange = { store.queueEditText = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            enabled = busy == null,
            textStyle = TextStyle(fontSize = 15.sp),
            maxLines = 6,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While saving, the status text takes the spare width with weight(1f), which keeps
            // both buttons at the end.
            if (busy == QueueCards.Busy.Saving) {
                Text("正在保存…", modifier = Modifier.weight(1f), color = c.ink2, fontSize = 12.sp)
            }
            // Cancel is blocked for the whole busy period, so an edit cannot be abandoned
            // mid-save.
            TextButton(
                onClick = { store.cancelQueueEdit() },
                enabled = busy == null,
            ) {
                Text("取消")
            }
            TextButton(
                onClick = { store.saveQueueEdit() },
                enabled = !saveDisabled,
            ) {
                // During a save, the Save button shows a spinner in place of its label.
                if (busy == QueueCards.Busy.Saving) {
                    ClawSpinner(size = 15.dp)
                } else {
                    Text("保存", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
