package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.ToolLabels
import vip.goldclaw.clawdesk.net.Api

/**
 * The live reply as a single time-sorted timeline: prose, tool marks and
 * mid-round steer notes in the order they streamed. Pure layout over
 * [LiveToolMark] and the streamed text.
 */
object LiveReplyLayout {
    /** Fold one tool event into the timeline at the current text offset. */
    fun note(marks: MutableList<LiveToolMark>, name: String, phase: String, textLength: Int) {
        if (phase == "result" || phase == "end") {
            var trailing = marks.size
            while (trailing > 0 && marks[trailing - 1].offset == textLength) trailing--
            val running = (trailing until marks.size).firstOrNull {
                marks[it].name == name && marks[it].phase == "start"
            }
            if (running != null) marks[running] = marks[running].copy(phase = "result")
            else marks.add(LiveToolMark(textLength, name, "result", orphanResult = true))
        } else marks.add(LiveToolMark(textLength, name, phase))
    }

    sealed interface Row
    data class TextRow(val text: String) : Row
    data class ToolRow(
        val name: String,
        val phase: String,
        val detail: String = "",
        val orphan: Boolean = false,
    ) : Row

    /** Consecutive tool calls as ONE entry on the timeline. [calls] are the
     *  merged calls, [events] keeps every raw tool event of the run. */
    data class ToolRunRow(
        val calls: List<ToolRow>,
        val events: List<ToolRow> = calls,
    ) : Row
    data object SteerRow : Row

    /**
     * Timeline rows: prose split at the marks, the trailing body settled
     * when [settle] is set, and consecutive tool marks collected into runs.
     */
    @JvmOverloads
    fun rows(text: String, marks: List<LiveToolMark>, settle: Boolean = true): List<Row> {
        val raw = rawRows(text, marks, settle)
        return mergeToolRuns(raw, live = true)
    }

    /** The rows after the last tool row — the streaming body tail. */
    fun liveBodyRows(rows: List<Row>): List<Row> {
        val from = rows.indexOfLast { it is ToolRow || it is ToolRunRow } + 1
        return rows.subList(from, rows.size).toList()
    }

    /**
     * Offset of the latest tool mark, or 0 when there is none. Steer notes
     * are side annotations, not reply segments, so they don't move it.
     */
    fun liveBodyStart(marks: List<LiveToolMark>): Int =
        marks.filter { it.kind != "steer" }.maxOfOrNull { it.offset } ?: 0

    /** The marks to render at stream cursor [cursor]: [marks] with any mark
     *  past the cursor dropped. */
    fun visibleMarks(marks: List<LiveToolMark>, cursor: Int): List<LiveToolMark> =
        if (marks.all { it.offset <= cursor }) marks else marks.filter { it.offset <= cursor }

    private fun rawRows(text: String, marks: List<LiveToolMark>, settle: Boolean): List<Row> {
        val rows = mutableListOf<Row>()
        var pos = 0
        for (mark in marks) {
            val cut = mark.offset.coerceIn(pos, text.length)
            if (cut > pos) {
                val prose = text.substring(pos, cut)
                if (prose.isNotBlank()) rows += TextRow(prose)
                pos = cut
            }
            rows += if (mark.kind == "steer") {
                SteerRow
            } else {
                ToolRow(mark.name, mark.phase, orphan = mark.orphanResult)
            }
        }
        val tail = text.substring(pos)
        val body = if (settle) settled(tail) else tail
        if (body.isNotBlank()) rows += TextRow(body)
        return rows
    }

    /**
     * Persisted message process as timeline rows: non-blank text items as
     * prose, tool items inline, then merged like [mergeToolRuns].
     * Phase `"end"` counts as a result just like `"result"`.
     */
    fun replayRows(items: List<Api.ProcessItem>, live: Boolean): List<Row> {
        val rows = items.mapNotNull { item ->
            when {
                item.kind == "text" && item.text.isNotBlank() -> TextRow(item.text)
                item.kind == "tool" ->
                    ToolRow(item.name, item.phase, item.detail, isResult(item.phase))
                else -> null
            }
        }
        return mergeToolRuns(rows, live)
    }

    /** The replayed rows up to and including the last non-text row. */
    fun completedProcessRows(items: List<Api.ProcessItem>): List<Row> {
        val rows = replayRows(items, live = false)
        val last = rows.indexOfLast { it !is TextRow }
        return if (last < 0) emptyList() else rows.subList(0, last + 1).toList()
    }

    /**
     * Collect consecutive tool rows into runs. A run of more than one call
     * becomes a [ToolRunRow]; a single call stays a plain row — the merged
     * call when [live], the raw events otherwise. Prose and steer notes
     * break a run.
     */
    fun mergeToolRuns(rows: List<Row>, live: Boolean): List<Row> {
        val out = mutableListOf<Row>()
        val pending = mutableListOf<ToolRow>()
        fun flush() {
            if (pending.isEmpty()) return
            val calls = mutableListOf<ToolRow>()
            for (call in pending) {
                // An orphan result is folded into the first same-name start
                // earlier in this block, keeping that start's detail when it
                // brings none of its own.
                val host = if (call.orphan && isResult(call.phase)) {
                    calls.indexOfFirst { it.name == call.name && it.phase == "start" }
                } else -1
                if (host >= 0) {
                    calls[host] = calls[host].copy(
                        phase = "result",
                        detail = call.detail.ifBlank { calls[host].detail },
                    )
                    continue
                }
                calls += call.copy(phase = if (isResult(call.phase)) "result" else call.phase, orphan = false)
            }
            if (calls.size > 1) out += ToolRunRow(calls, pending.toList())
            else if (live) out += calls
            else out += pending  // replay: a single call keeps its raw events
            pending.clear()
        }
        for (row in rows) when (row) {
            is ToolRow -> pending += row
            is ToolRunRow -> pending += row.events  // already-merged block re-folds from its events
            is TextRow -> if (row.text.isNotBlank()) { flush(); out += row }
            SteerRow -> { flush(); out += row }  // mid-round note breaks a run
        }
        flush()
        return out
    }

    private fun isResult(phase: String) = phase == "result" || phase == "end"

    /**
     * Display line for a row: prose as-is, the steer line for a steer note,
     * a tool as state + label + detail, and a run as its label counts (the
     * first three, then the call count when there are more).
     */
    fun toolLine(row: Row): String = when (row) {
        is TextRow -> row.text
        is SteerRow -> STEER_LINE
        is ToolRow -> {
            val active = row.phase == "start"
            "${state(active)}${ToolLabels.label(row.name)}${row.detail.ifBlank { null }?.let { " $it" }.orEmpty()}"
        }
        is ToolRunRow -> {
            val counts = linkedMapOf<String, Int>()
            row.calls.forEach { counts[ToolLabels.label(it.name)] = (counts[it.name.let(ToolLabels::label)] ?: 0) + 1 }
            val names = counts.map { (label, n) -> if (n == 1) label else "$label $n" }
            val list = if (names.size > 3) "${names.take(3).joinToString("、")}等 ${row.calls.size} 步"
                       else names.joinToString("、")
            "${state(row.calls.any { it.phase == "start" })}$list"
        }
    }

    private fun state(active: Boolean): String = if (active) "正在" else "已"
    /** Line shown for a steer note. */
    const val STEER_LINE = "已收到你的补充"

    /**
     * Body Markdown safe to render while the reply streams: a trailing
     * unfinished table and an unfinished last line that may still become a
     * heading, code fence or thematic break are withheld.
     */
    fun settled(text: String): String {
        val endsNewline = text.endsWith("\n")
        val lines = text.split("\n").toMutableList()
        if (endsNewline) lines.removeAt(lines.lastIndex)

        // Step 1 — trailing table lines.
        var cut = lines.size
        while (cut > 0 && lines[cut - 1].trim().startsWith("|")) cut--
        if (cut < lines.size) {
            // With a separator row among the finished lines only an
            // unfinished last line is withheld; without one the whole
            // trailing table is.
            val committed = lines.size
            val scanTo = if (!endsNewline) committed - 1 else committed
            for (i in cut until scanTo) {
                if (isTableSeparator(lines[i].trim())) {
                    return if (!endsNewline) settledKeep(lines, lines.size - 1) else text
                }
            }
            return settledKeep(lines, cut)
        }
        // Step 2 — an unfinished last line that may still turn into a
        // heading, a code fence or a thematic break.
        if (!endsNewline && lines.isNotEmpty()) {
            val tail = lines.last().trim()
            if (tail.isEmpty()) return text
            val partial = tail[0] == '#' || tail.startsWith("```") ||
                tail.all { it == '`' } ||
                tail.all { it == '-' || it == '*' || it == '_' }
            if (!partial) return text
            return settledKeep(lines, lines.size - 1)
        }
        return text
    }

    private fun settledKeep(lines: List<String>, until: Int): String =
        if (until == 0) "" else lines.take(until).joinToString("\n") + "\n"

    private fun isTableSeparator(line: String): Boolean {
        val cells = line.trim(*charArrayOf('|')).split(*charArrayOf('|')).map { it.trim() }
        if (cells.isEmpty()) return false
        return cells.all { it.matches(SEP_CELL) }
    }

    private val SEP_CELL = Regex(":?-+:?")
}
