package vip.goldclaw.clawdesk.cards

/**
 * Queue-card decisions kept as plain functions so they can be used and tested
 * apart from the UI.
 */
object QueueCards {
  const val CAPABILITY = "queue-cards"
  const val MAX_VISIBLE = 3

  const val STEER_HELP = "引导:立即送给管家,当前任务不中断"
  const val STEER_BLOCKED_IDLE = "当前没有正在执行的任务，这条会作为下一轮马上发出"
  const val STEER_BLOCKED_FILES = "带附件的消息只能排队，本轮结束后发出"
  const val EDIT_HELP = "编辑"
  const val EDIT_TAKEN_NOTICE = "这条已开始处理，你的修改已放回输入框"
  const val EDIT_STALE_NOTICE = "这条刚被修改过，请确认后再改"
  const val EDIT_NETWORK_NOTICE = "保存失败，请检查网络后重试"
  const val DELETE_HELP = "删除"
  const val DELETE_TAKEN_NOTICE = "这条已开始处理，不能删除"
  const val REORDER_NETWORK_NOTICE = "排序未保存，已恢复原顺序"

  const val LINE_SAVING = "正在保存…"
  const val LINE_DELETING = "正在删除…"
  const val LINE_STEERING = "正在送给管家…"
  const val LINE_UNCONFIRMED = "提交结果待确认，请勿重新发送"
  const val LINE_STEER_RETURNED = "引导未送达 · 本轮结束后发出"
  const val LINE_DELETE_FAILED = "删除未确认，请重试"

  fun collapseMore(hidden: Int): String = "还有 $hidden 条排队"
  const val COLLAPSE_LESS = "收起"

  data class Row(
    /** Local identity of the row. */
    val key: String,
    /** Set once the server has accepted the row. */
    val serverId: String?,
    val message: String,
    val fileCount: Int,
    val state: String,
    val rank: Int? = null,
    val steerReturned: Boolean = false,
    val updatedAt: String? = null,
  )

  data class Availability(val enabled: Boolean, val help: String)

  data class EditBase(
    val key: String,
    val original: String,
    val updatedAt: String?,
    val fileCount: Int,
  )

  enum class Busy { Steering, Deleting, Saving }

  enum class StaleOutcome { Saved, Rebase, Taken }

  enum class SaveDecision { Disabled, Unchanged, Save }

  fun rowState(localState: String, serverId: String?): String? = when {
    // A queued row without a server id gets no card state.
    localState == "queued" && serverId != null -> "queued"
    localState == "draft" || localState == "submitting" -> "unconfirmed"
    else -> null
  }

  fun cardMode(queueVersion: Int?): Boolean = queueVersion == 1

  fun cards(rows: List<Row>, cardMode: Boolean): List<Row> {
    if (!cardMode) return emptyList()
    val confirmed = rows
      .withIndex()
      .filter { it.value.state == "queued" }
      .sortedWith(Comparator { a, b ->
        val ar = a.value.rank
        val br = b.value.rank
        // Ranked rows come before unranked ones, and ties fall back to input position, so ranks
        // [2, null, 1] give rank 1, rank 2, then the unranked row.
        if (ar != null && br != null) ar.compareTo(br).takeIf { it != 0 } ?: a.index.compareTo(b.index)
        else if (ar != null) -1
        else if (br != null) 1
        else a.index.compareTo(b.index)
      })
      .map { it.value }
    // Unconfirmed rows follow every confirmed row in their input order, and rows in any other
    // state are dropped.
    return confirmed + rows.filter { it.state == "unconfirmed" }
  }

  fun isCardState(state: String): Boolean = state == "queued" || state == "unconfirmed"

  fun title(message: String, fileCount: Int): String {
    // The title is the first non-blank line, trimmed; "\n  hi \nx" gives "hi".
    val text = message.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
    if (text.isNotEmpty()) return text
    return if (fileCount > 0) "($fileCount 个附件)" else ""
  }

  /** Visible and hidden counts; nothing is collapsed while expanded or dragging. */
  fun visibleCount(total: Int, expanded: Boolean, dragging: Boolean): Pair<Int, Int> =
    if (total > MAX_VISIBLE && !expanded && !dragging) MAX_VISIBLE to (total - MAX_VISIBLE)
    else total to 0

  fun steer(row: Row, steerReady: Boolean, synced: Boolean, busy: Busy?, editingKey: String?): Availability = when {
    // The check order picks the help text, so an attachment outranks the idle message.
    row.state != "queued" || row.serverId == null ->
      Availability(false, STEER_HELP)
    row.fileCount > 0 ->
      Availability(false, STEER_BLOCKED_FILES)
    !steerReady ->
      Availability(false, STEER_BLOCKED_IDLE)
    else -> Availability(synced && busy == null && editingKey != row.key, STEER_HELP)
  }

  /**
   * Editing needs no other edit open at all, while steer and delete only exclude the row being
   * edited.
   */
  fun edit(row: Row, synced: Boolean, busy: Busy?, editingKey: String?): Availability =
    Availability(row.state == "queued" && row.serverId != null && synced && busy == null && editingKey == null, EDIT_HELP)

  fun delete(row: Row, busy: Busy?, editingKey: String?): Availability =
    Availability((row.state == "queued" || row.state == "unconfirmed") && busy == null && editingKey != row.key, DELETE_HELP)

  fun draggable(row: Row, synced: Boolean, busy: Busy?, editingKey: String?): Boolean =
    row.state == "queued" && row.serverId != null && synced && busy == null && editingKey == null

  /**
   * A running action's line always wins over failure and state notices.
   */
  fun secondLine(row: Row, busy: Busy?, deleteFailed: Boolean): String? = when (busy) {
    Busy.Saving -> LINE_SAVING
    Busy.Deleting -> LINE_DELETING
    Busy.Steering -> LINE_STEERING
    null -> when {
      deleteFailed -> LINE_DELETE_FAILED
      row.state == "unconfirmed" -> LINE_UNCONFIRMED
      row.steerReturned -> LINE_STEER_RETURNED
      else -> null
    }
  }

  /** Moves one id from [from] to [to]; an invalid [from] leaves the list unchanged. */
  fun move(ids: List<String>, from: Int, to: Int): List<String> {
    if (from < 0 || from >= ids.size) return ids
    val out = ids.toMutableList()
    val item = out.removeAt(from)
    // The target is clamped against the list after removal, so moving a from 0 to 5 in [a, b, c]
    // gives [b, c, a].
    val target = to.coerceIn(0, out.size)
    out.add(target, item)
    return out
  }

  /** Index a dragged row lands on, clamped to the list. */
  fun dragTarget(from: Int, translation: Float, rowHeight: Float, count: Int): Int {
    // An empty list or a zero row height would make the division or the clamp meaningless, so the
    // row stays put.
    if (count <= 0 || rowHeight <= 0f) return from
    // Math.round rounds halves up, so a 75 drag over 50-high rows moves two rows down, while -75
    // moves only one up.
    val offset = Math.round(translation / rowHeight)
    return (from + offset).coerceIn(0, count - 1)
  }

  /**
   * Keeps the desired order for ids still present in [latest], then appends the
   * remaining ids of [latest] in their own order.
   */
  fun reconcileOrder(desired: List<String>, latest: List<String>): List<String> {
    val known = latest.toSet()
    val seen = HashSet<String>()
    val out = ArrayList<String>()
    // The seen set drops duplicate ids in desired and keeps ids missing from latest out of the
    // result.
    desired.forEach { id ->
      if (id in known && seen.add(id)) out.add(id)
    }
    latest.forEach { id ->
      if (seen.add(id)) out.add(id)
    }
    return out
  }

  /**
   * Order to retry a reorder with, or null when [retried] is set or the
   * reconciled order would not change anything.
   */
  fun reorderRetry(desired: List<String>, latest: List<String>, retried: Boolean): List<String>? {
    if (retried) return null
    val candidate = reconcileOrder(desired, latest)
    // A retry is offered only when it changes the order and has at least two ids; desired [b, a]
    // against latest [a, b, c] gives [b, a, c].
    return candidate.takeIf { it != latest && it.size >= 2 }
  }

  /** The server's message is shown only once the retry has been used. */
  fun reorderStaleNotice(retried: Boolean, serverMessage: String?): String? =
    if (retried && !serverMessage.isNullOrBlank()) serverMessage else null

  /** The row was already taken for processing and can no longer be deleted. */
  fun deleteTaken(code: String?): Boolean = code == "FOLLOWUP_NOT_CANCELABLE"

  /** Outcome of a stale save, judged against the latest server snapshot. */
  fun staleOutcome(saving: String, latestState: String?, latestMessage: String?): StaleOutcome = when {
    // A null state, meaning the row is gone, also counts as taken, and this check comes before
    // comparing text.
    latestState != "queued" -> StaleOutcome.Taken
    latestMessage == saving -> StaleOutcome.Saved
    else -> StaleOutcome.Rebase
  }

  fun saveDecision(text: String, original: String, fileCount: Int): SaveDecision = when {
    // Blank text is still savable when the row has attachments.
    text.isBlank() && fileCount == 0 -> SaveDecision.Disabled
    text == original -> SaveDecision.Unchanged
    else -> SaveDecision.Save
  }

  /** The server already holds the exact text being saved. */
  fun staleIsSuccess(saving: String, server: String?): Boolean = server == saving

  fun beginEditBase(row: Row): EditBase =
    EditBase(row.key, row.message, row.updatedAt, row.fileCount)

  fun rebaseAfterStale(base: EditBase, serverMessage: String, serverUpdatedAt: String?): EditBase =
    base.copy(original = serverMessage, updatedAt = serverUpdatedAt)

  /** The edited row is gone or no longer queued. */
  fun editingLost(key: String, rows: List<Row>): Boolean =
    rows.firstOrNull { it.key == key }?.state != "queued"

  /** A missing or zero status, or an unreadable response, counts as a network failure. */
  fun isNetworkFailure(status: Int?, code: String? = null): Boolean =
    (status ?: 0) == 0 || code == "BAD_RESPONSE"

  fun steerFailureNotice(status: Int?, code: String?): Boolean =
    code != null && !isNetworkFailure(status, code) &&
      code != "FOLLOWUP_NOT_STEERABLE" && code != "RESOURCE_NOT_FOUND"

  fun mergeIntoDraft(edited: String, draft: String): String {
    val row = edited.trim()
    // Text already in the draft is not added twice; draft "a  " with edited " b" gives "a\n\nb".
    if (row.isEmpty() || draft.contains(row)) return draft
    return if (draft.isBlank()) row else "${draft.trimEnd()}\n\n$row"
  }
}
