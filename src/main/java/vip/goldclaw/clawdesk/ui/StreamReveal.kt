/*
 * Reveals a growing chat reply one unit at a time. Text given to setTarget or finish is cut by
 * segmentUnits into units (words with their trailing space, single other graphemes, whole table
 * rows and fence lines, image and link targets), and each unit is stored as an ascending end
 * offset. computeLimit caps how many units may show: it uses the settle function on the text after
 * the furthest mark and holds back a final unit that may still grow. replan turns the backlog into
 * a rate based on recent arrival gaps. tick, called once per frame, moves the cursor by whole
 * units using a fractional carry and jumps when far behind. finish switches to a faster draining
 * mode that ends in Done.
 */
package vip.goldclaw.clawdesk.ui

import java.text.BreakIterator

/**
 * Adaptive streaming reveal for chat replies.
 *
 * Splits the target text into reveal units, holds back units beyond what [settle] reports as
 * settled, and paces the visible cursor from observed arrival gaps. Callers pass times in
 * milliseconds for arrivals and frames; the per-frame advance keeps a fractional carry
 * between ticks.
 */
class StreamReveal(private val settle: (String) -> String = LiveReplyLayout::settled) {

    /**
     * Result of setTarget: Same for unchanged text, Append when the new text extends the old,
     * Restart when it doesn't (cursor back to 0), and Reset when the caller forces one (cursor to
     * the end).
     */
    enum class Change { Same, Append, Restart, Reset }
    /**
     * Streaming reveals only settled units; Finishing allows every unit at a faster pace; Done
     * means complete() or a non-extending final text put the cursor at the end.
     */
    enum class Mode { Streaming, Finishing, Done }

    /** Growable int array of ascending unit end offsets, without boxing. */
    class IntList {
        /**
         * Starts with 64 slots and doubles when full; only the first size slots hold values.
         */
        private var items = IntArray(64)
        var size = 0
            private set
        operator fun get(i: Int) = items[i]
        fun add(v: Int) {
            if (size == items.size) items = items.copyOf(size * 2)
            items[size++] = v
        }
        /**
         * Both last and setLast require size > 0.
         */
        fun last() = items[size - 1]
        fun setLast(v: Int) { items[size - 1] = v }
        /**
         * Only shrinks; a larger n leaves the list as it is.
         */
        fun truncate(n: Int) { size = minOf(size, n) }
        fun clear() { size = 0 }
        /** Count of ascending elements <= value. */
        fun countAtMost(value: Int): Int {
            var lo = 0; var hi = size
            // Upper-bound binary search: for items 3, 7, 12 and value 7 it ends with lo = 2.
            while (lo < hi) { val m = (lo + hi) ushr 1; if (items[m] <= value) lo = m + 1 else hi = m }
            return lo
        }
    }

    /**
     * Reply text so far and the cursor's character offset into it; after a reset or snap the
     * cursor can sit inside a unit.
     */
    private var text = ""
    private var cursorAt = 0
    val target: String get() = text
    val cursor: Int get() = cursorAt
    val visible: String get() = text.substring(0, cursorAt)

    /**
     * End offset of each unit of text, ascending; openTail is true when the last unit may still
     * grow as more text arrives.
     */
    private val ends = IntList()
    private var openTail = false

    private var currentMode = Mode.Streaming
    val mode: Mode get() = currentMode
    val finishing: Boolean get() = currentMode != Mode.Streaming
    val done: Boolean get() = currentMode == Mode.Done && cursorAt >= text.length

    /**
     * limitUnitCount is how many leading units may be revealed. markAt is where settle starts, and
     * only replaceAll moves it back. flushTo is an offset the cursor is hurried toward.
     */
    private var limitUnitCount = 0
    private var markAt = 0
    private var flushTo: Int? = null

    /**
     * The three last* fields describe only the most recent tick and are cleared at its start;
     * jumps counts every jump since construction.
     */
    var lastAdvance = 0
        private set
    var lastJumped = false
        private set
    var lastFinishSnapped = false
        private set
    var jumps = 0
        private set

    /**
     * Gaps are whole milliseconds between appends, at most GAP_WINDOW of them. rateMilli is
     * thousandths of a unit per second, and carry holds owed fractional units in the same
     * thousandths. A null lastTickUs gives the next tick a zero step.
     */
    private var lastArrivalMs: Double? = null
    private val gaps = ArrayDeque<Long>()
    private var gapPaused = false
    private var rateMilli: Long = 0L
    private var carry: Long = 0L
    private var lastTickUs: Long? = null
    private var finishStartMs: Double = 0.0
    private val breaker = BreakIterator.getCharacterInstance()

    /**
     * True while a tick could still move the cursor: either finishing, or allowed units remain
     * past the cursor.
     */
    val needsFrames: Boolean get() = !done && (currentMode == Mode.Finishing || backlog() > 0)

    /**
     * A unit the cursor sits inside counts as not yet revealed.
     */
    fun backlog(): Int = maxOf(0, limitUnitCount - ends.countAtMost(cursorAt))

    fun setTarget(full: String, nowMs: Double, reset: Boolean = false): Change {
        // A reset shows everything at once and records no arrival gap.
        if (reset) {
            replaceAll(full)
            cursorAt = full.length
            lastArrivalMs = nowMs
            computeLimit()
            replan()
            return Change.Reset
        }
        if (full == text) return Change.Same
        // Text that doesn't extend the current text is re-segmented from scratch and revealed
        // again from offset 0.
        if (!full.startsWith(text)) {
            replaceAll(full)
            cursorAt = 0
            lastArrivalMs = nowMs
            computeLimit()
            replan()
            return Change.Restart
        }
        grow(full)
        // The gap to the previous arrival is sampled unless a mark paused sampling; gaps under 1
        // ms are dropped, and the window keeps only the newest GAP_WINDOW values.
        lastArrivalMs?.let { last ->
            if (!gapPaused) {
                val gap = Math.round(nowMs - last)
                if (gap >= 1) {
                    gaps.addLast(gap)
                    if (gaps.size > GAP_WINDOW) gaps.removeFirst()
                }
            }
        }
        lastArrivalMs = nowMs
        // A mark's pause covers only this one arrival.
        gapPaused = false
        computeLimit()
        replan()
        return Change.Append
    }

    /**
     * Moves the settle start to offset, clamped to the text length and never backward. If the
     * cursor is behind offset, the reveal is hurried there at the flush rate, and the next arrival
     * gap is not sampled.
     */
    fun noteMark(offset: Int, nowMs: Double) {
        markAt = maxOf(markAt, minOf(offset, text.length))
        flushTo = if (cursorAt < offset) offset else null
        gapPaused = true
        computeLimit()
        replan()
    }

    fun finish(s: String?, nowMs: Double) {
        // Once Done, a differing text only replaces what is shown, all of it visible.
        if (currentMode == Mode.Done) {
            if (s != null && s != text) { replaceAll(s); cursorAt = s.length; computeLimit() }
            return
        }
        if (s != null && s != text) {
            // A final text that doesn't extend the current one ends in Done at once, with
            // everything visible.
            if (!s.startsWith(text)) {
                replaceAll(s)
                cursorAt = s.length
                currentMode = Mode.Done
                computeLimit()
                return
            }
            grow(s)
        }
        // The finish clock starts only on the first call, so repeated calls don't push back the
        // deadlines.
        if (currentMode != Mode.Finishing) finishStartMs = nowMs
        currentMode = Mode.Finishing
        computeLimit()
        replan()
        if (backlog() == 0) complete()
    }

    /**
     * Shows all text without changing mode, so a streaming reveal keeps streaming afterwards.
     */
    fun snapAll() {
        cursorAt = text.length
        carry = 0L
        flushTo = null
    }

    fun snapToLimit() {
        // Moves to the end of the last allowed unit, never backward; flushTo is cleared once
        // reached.
        cursorAt = maxOf(cursorAt, if (limitUnitCount > 0) ends[limitUnitCount - 1] else 0)
        carry = 0L
        flushTo?.let { if (cursorAt >= it) flushTo = null }
        replan()
    }

    fun stop() { complete() }

    fun tick(nowMs: Double): Boolean {
        val nowUs = Math.round(nowMs * 1000.0)
        // Elapsed microseconds, clamped to 0..MAX_DT_MS so a stalled frame can't release a burst;
        // zero on the first tick after lastTickUs was cleared.
        val dtUs = lastTickUs?.let { minOf(maxOf(nowUs - it, 0L), MAX_DT_MS * 1000L) } ?: 0L
        lastTickUs = nowUs
        lastAdvance = 0
        lastJumped = false
        lastFinishSnapped = false
        if (currentMode == Mode.Done) { lastTickUs = null; return false }
        val waiting = if (currentMode == Mode.Finishing) nowMs - finishStartMs else 0.0
        // Past the hard deadline the rest is shown at once; lastFinishSnapped says whether that
        // skipped any text.
        if (currentMode == Mode.Finishing && waiting >= FINISH_HARD_DEADLINE_MS) {
            lastFinishSnapped = cursorAt < text.length
            complete()
            return false
        }
        val cursorIndex = ends.countAtMost(cursorAt)
        val backlog = limitUnitCount - cursorIndex
        // Nothing allowed is left: carry is dropped so idle time doesn't build up credit, and a
        // finishing reveal ends here.
        if (backlog <= 0) {
            carry = 0L
            lastTickUs = null
            if (currentMode == Mode.Finishing) complete()
            return false
        }
        // Far behind, the cursor jumps so only JUMP_KEEP units stay ahead: with limitUnitCount 500
        // it moves to ends[419], leaving 420 units passed and 80 remaining.
        if (backlog > JUMP_THRESHOLD) {
            cursorAt = ends[limitUnitCount - JUMP_KEEP - 1]
            carry = 0L
            lastJumped = true
            jumps++
            replan()
            return true
        }
        // Carry grows by rate times elapsed time: 60000 thousandths per second over 16667 µs adds
        // 1000, which is one unit.
        carry += rateMilli * dtUs / 1_000_000L
        var frames = (carry / 1000L).toInt()
        // Whole units leave carry before the cap is applied, so units over the cap are dropped
        // rather than kept for later.
        carry -= frames * 1000L
        if (frames < 1) return true
        // Past the soft deadline, a finishing reveal may move twice as many units per frame.
        val cap = if (currentMode == Mode.Finishing && waiting >= FINISH_SOFT_DEADLINE_MS) {
            FINISH_LATE_FRAME_CAP
        } else {
            PER_FRAME_CAP
        }
        frames = minOf(frames, minOf(backlog, cap))
        // The max keeps the cursor from moving back when it already sits inside the target unit.
        cursorAt = maxOf(cursorAt, ends[cursorIndex + frames - 1])
        lastAdvance = frames
        // Reaching flushTo ends the hurried rate, and the rate is replanned with the normal
        // latency.
        flushTo?.let { if (cursorAt >= it) { flushTo = null; replan() } }
        val left = backlog - frames
        if (left <= 0 && currentMode == Mode.Finishing) {
            complete()
            return false
        }
        return left > 0 || currentMode == Mode.Finishing
    }

    /**
     * Leaves all text shown, all units allowed, no carry or flush target, and a zero step on any
     * later tick.
     */
    private fun complete() {
        cursorAt = text.length
        currentMode = Mode.Done
        carry = 0L
        flushTo = null
        lastTickUs = null
        limitUnitCount = ends.size
    }

    /**
     * Re-segments from offset 0 and clears mark, flush target and carry; callers set the cursor
     * themselves.
     */
    private fun replaceAll(next: String) {
        text = next
        ends.clear()
        openTail = if (next.isNotEmpty()) segmentUnits(next, 0, false, ends, breaker) else false
        markAt = 0
        flushTo = null
        carry = 0L
    }

    private fun grow(next: String) {
        // Back up to a line start that ends a unit and doesn't follow a table row,
        // then re-segment from there.
        var cut = if (text.isNotEmpty()) lineStartOf(next, text.length - 1) else 0
        while (cut > 0) {
            val nx = lineStartOf(next, cut - 1)
            val nCuts = ends.countAtMost(cut)
            // Stops only where cut ends a unit and the line before it isn't a table row, because
            // segmentUnits begins with no table context and would group the next row differently.
            if (nCuts > 0 && ends[nCuts - 1] == cut) {
                val line = next.substring(nx, cut - 1)
                if (!TABLE_LINE_RE.containsMatchIn(line)) break
            }
            cut = nx
        }
        text = next
        // Units ending at or before cut are kept and later ones rebuilt; whether cut lies inside a
        // fence is found by scanning the text before it.
        ends.truncate(ends.countAtMost(cut))
        openTail = segmentUnits(next, cut, cut > 0 && fenceOpenBefore(next, cut), ends, breaker)
    }

    private fun computeLimit() {
        if (currentMode != Mode.Streaming) { limitUnitCount = ends.size; return }
        // Only the length of settle's result is used, counted as settled characters after markAt.
        val settled = settle(text.substring(minOf(markAt, text.length)))
        val settledEnd = minOf(markAt, text.length) + settled.length
        val n = ends.countAtMost(settledEnd)
        // When every unit is settled but the last may still grow and text lies past the mark, that
        // last unit is held back.
        limitUnitCount = if (openTail && n == ends.size && n > 0 && markAt < text.length) n - 1 else n
    }

    /** 90th percentile of recent arrival gaps plus 10%, clamped. */
    private fun latencyMs(): Long {
        if (gaps.isEmpty()) return DEFAULT_LATENCY_MS
        val sorted = gaps.sorted()
        // ceil(0.9n) - 1 equals n - 1 for every n up to GAP_WINDOW, so this picks the largest gap;
        // a 300 ms gap becomes 330.
        val p90 = sorted[Math.ceil(sorted.size * 0.9).toInt() - 1]
        return minOf(MAX_LATENCY_MS, maxOf(MIN_LATENCY_MS, p90 * 11L / 10L))
    }

    private fun replan() {
        val backlog = backlog()
        if (backlog <= 0) { rateMilli = 0L; return }
        val flush = flushTo
        // Finishing and a pending flush use fixed latencies; otherwise latency comes from the
        // arrival gaps.
        val (minRate, latency) = when {
            currentMode == Mode.Finishing -> FINISH_MIN_RATE_PER_SEC to FINISH_LATENCY_MS
            flush != null && cursorAt < flush -> FLUSH_TO_MIN_RATE_PER_SEC to FLUSH_TO_LATENCY_MS
            else -> MIN_RATE_PER_SEC to latencyMs()
        }
        // Aims to drain the backlog within one latency, with a floor: 44 units over 220 ms gives
        // 200000, i.e. 200 units per second, above the 24000 floor.
        rateMilli = maxOf(minRate * 1000L, backlog * 1_000_000L / latency)
    }

    companion object {
        const val FRAME_MS = 1000.0 / 60.0
        const val PER_FRAME_CAP = 12
        const val FINISH_LATE_FRAME_CAP = 24
        const val MAX_DT_MS = 100L
        const val MIN_RATE_PER_SEC = 24L
        const val FINISH_MIN_RATE_PER_SEC = 200L
        const val FLUSH_TO_MIN_RATE_PER_SEC = 120L
        const val FINISH_LATENCY_MS = 120L
        const val FINISH_SOFT_DEADLINE_MS = 350.0
        const val FINISH_HARD_DEADLINE_MS = 600.0
        const val FLUSH_TO_LATENCY_MS = 100L
        const val DEFAULT_LATENCY_MS = 220L
        const val MIN_LATENCY_MS = 180L
        const val MAX_LATENCY_MS = 700L
        const val GAP_WINDOW = 8
        const val JUMP_THRESHOLD = 400
        const val JUMP_KEEP = 80

        /**
         * Uses a fresh character BreakIterator, so no instance's breaker state is touched.
         */
        fun graphemeCount(text: String): Int {
            if (text.isEmpty()) return 0
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            var count = 0
            while (iterator.next() != BreakIterator.DONE) count++
            return count
        }

        /**
         * A line opening, after spaces or tabs, with three backticks or three tildes.
         */
        private val FENCE_RE = Regex("^[ \\t]*(?:```|~~~)")
        private val TABLE_LINE_RE = Regex("^[ \\t]*\\|")
        /**
         * A line opening with an image or a [[map: or [[place: token is a single unit.
         */
        private val WHOLE_LINE_ATOM_RE = Regex("^[ \\t]*(!\\[|\\[\\[(?:map|place):)")
        /**
         * Block prefixes that stay with the following word: quote markers with an optional list
         * marker, headings, and list markers with an optional task box.
         */
        private val LINE_PREFIX_RE = Regex("^[ \\t]*(?:(?:>[ \\t]?)+(?:(?:[-*+]|\\d{1,9}[.)])[ \\t]+)?|#{1,6}[ \\t]+|(?:[-*+]|\\d{1,9}[.)])[ \\t]+(?:\\[[ xX]\\][ \\t]+)?)")
        private val LEADING_WS_RE = Regex("^[ \\t]+")
        private val SEPARATOR_CELL_RE = Regex(":?-+:?")

        private fun isSeparatorLine(line: String): Boolean {
            val cells = line.trim()
                .trim(*charArrayOf('|'))
                .split(*charArrayOf('|'))
                .map(String::trim)
            // Every pipe-separated cell must be dashes with optional edge colons, as in |:--|--:|;
            // an empty cell fails.
            return cells.isNotEmpty() && cells.all { it.matches(SEPARATOR_CELL_RE) }
        }

        /**
         * Piece classes for feed: GLUE attaches to the next piece, WORD joins an adjacent word,
         * SPACE extends the open unit, and OTHER and ATOM stand alone unless they follow glue.
         */
        private const val T_GLUE = 0
        private const val T_WORD = 1
        private const val T_OTHER = 2
        private const val T_SPACE = 3
        private const val T_ATOM = 4

        private fun isWordGrapheme(g: String): Boolean {
            // Only single-char ASCII letters and digits and the Latin range À to ɏ, except × and
            // ÷, are word characters; CJK, punctuation and multi-char graphemes each become their
            // own unit.
            if (g.length != 1) return false
            val c = g[0]
            return (c in '0'..'9') || (c in 'A'..'Z') || (c in 'a'..'z') ||
                (c in 'À'..'ɏ' && c != '×' && c != '÷')
        }

        private fun isSpaceGrapheme(g: String): Boolean =
            g == " " || g == "\t" || g == "\r" || g == "\u00A0" || g == "\u3000"

        private fun lineStartOf(text: String, index: Int): Int {
            // Start of the line holding index, or 0 when index is 0 or less.
            if (index <= 0) return 0
            return text.lastIndexOf('\n', index - 1) + 1
        }

        private fun fenceOpenBefore(text: String, start: Int): Boolean {
            // Toggles at each fence line before start, so an odd count means start lies inside a
            // fence; the line holding start is checked only up to start.
            var open = false
            var from = 0
            while (from < start) {
                val nl = text.indexOf('\n', from)
                val end = if (nl == -1 || nl >= start) start else nl
                if (FENCE_RE.containsMatchIn(text.substring(from, end))) open = !open
                if (nl == -1 || nl >= start) break
                from = nl + 1
            }
            return open
        }

        private fun findImageClose(text: String, from: Int, to: Int): Int {
            // Finds the ')' after the first "](" past an image opener at from; -1 unless both lie
            // before to.
            val paren = text.indexOf("](", from + 2)
            if (paren == -1 || paren >= to) return -1
            val close = text.indexOf(')', paren + 2)
            return if (close == -1 || close >= to) -1 else close
        }

        /**
         * Appends the end offsets of the reveal units of [text] from [start] to [ends].
         * Returns whether the last unit may still grow when more text arrives.
         */
        internal fun segmentUnits(
            text: String,
            start: Int,
            inFenceAtStart: Boolean,
            ends: IntList,
            breaker: BreakIterator,
        ): Boolean {
            // The unit being built: whether one is open, its last piece class, whether it ends in
            // space, its end so far, and whether its atom is open-ended; lastEnd is where the last
            // fed piece ended.
            var openUnit = false
            var lastClass = T_OTHER
            var trailingSpace = false
            var pendingAt = start
            var atomOpen = false
            var lastEnd = start

            /** Emits the open unit's end as a boundary. */
            fun close() {
                if (!openUnit) return
                ends.add(pendingAt)
                openUnit = false
            }

            // Extends or starts the open unit with a piece of [kind] ending at [end].
            fun feed(kind: Int, end: Int, openEnded: Boolean = false, isBlank: Boolean = false) {
                when (kind) {
                    T_GLUE -> {
                        // Glue always begins a fresh unit.
                        close(); openUnit = true; lastClass = T_GLUE; trailingSpace = false; pendingAt = end; atomOpen = false
                    }
                    T_WORD -> {
                        // A word continues a word that has no space after it, or fills an open
                        // glue unit, so "# Title" is one unit.
                        if (openUnit && lastClass == T_WORD && !trailingSpace) { pendingAt = end }
                        else if (openUnit && lastClass == T_GLUE) { lastClass = T_WORD; trailingSpace = false; pendingAt = end }
                        else { close(); openUnit = true; lastClass = T_WORD; trailingSpace = false; pendingAt = end; atomOpen = false }
                    }
                    T_SPACE -> {
                        // Space extends the open unit, so the next word starts a new one. With no
                        // unit open, a blank line's newline is folded into a unit that ended right
                        // there: "a\n\nb" gives ends 3 and 4, not 2, 3 and 4.
                        if (openUnit) { pendingAt = end; trailingSpace = true }
                        else if (isBlank && ends.size > 0 && ends.last() == lastEnd) { ends.setLast(end) }
                        else { openUnit = true; lastClass = T_GLUE; trailingSpace = false; pendingAt = end; atomOpen = false }
                    }
                    else -> { // T_OTHER / T_ATOM
                        // Other graphemes and atoms join only an open glue unit; a word after them
                        // starts a new unit.
                        if (openUnit && lastClass == T_GLUE) { lastClass = T_OTHER; trailingSpace = false; pendingAt = end; atomOpen = openEnded }
                        else { close(); openUnit = true; lastClass = T_OTHER; trailingSpace = false; pendingAt = end; atomOpen = openEnded }
                    }
                }
                lastEnd = end
            }

            // Inline image and link targets become single units; the rest is fed grapheme by grapheme.
            fun feedInline(from: Int, to: Int, lineNew: Boolean) {
                var plainStart = from
                fun flushPlain(pieceEnd: Int) {
                    if (pieceEnd <= plainStart) return
                    val piece = text.substring(plainStart, pieceEnd)
                    breaker.setText(piece)
                    var begin = 0
                    var e = breaker.next()
                    while (e != BreakIterator.DONE) {
                        val g = piece.substring(begin, e)
                        feed(if (isSpaceGrapheme(g)) T_SPACE else if (isWordGrapheme(g)) T_WORD else T_OTHER, plainStart + e)
                        begin = e; e = breaker.next()
                    }
                    plainStart = pieceEnd
                }
                var pos = from
                while (pos < to) {
                    val isImageOpen = text.startsWith("![", pos)
                    val isLinkText = !isImageOpen && text.startsWith("](", pos)
                    if (isImageOpen || isLinkText) {
                        val close = if (isImageOpen) findImageClose(text, pos, to) else text.indexOf(')', pos + 2)
                        // A complete image or link target within the line becomes one atom.
                        if (close != -1 && close < to) {
                            flushPlain(pos)
                            pos = close + 1
                            feed(T_ATOM, pos)
                            plainStart = pos
                            continue
                        }
                        // An unclosed one on the unfinished last line takes the rest of that line
                        // as an open-ended atom; on a finished line it is read as plain text.
                        if (!lineNew) {
                            flushPlain(pos)
                            feed(T_ATOM, to, openEnded = true)
                            plainStart = to
                            pos = to
                            continue
                        }
                    }
                    pos++
                }
                flushPlain(to)
            }

            val len = text.length
            var pos = start
            var inFence = inFenceAtStart
            var afterTable = false

            // Works line by line, closing the unit at each newline; only folded blank lines and
            // header-plus-separator rows put two lines into one unit.
            while (pos < len) {
                val nl = text.indexOf('\n', pos)
                val lineEnd = if (nl == -1) len else nl
                val lineNew = nl != -1
                val lineAfter = if (lineNew) nl + 1 else lineEnd
                val line = text.substring(pos, lineEnd)

                if (inFence) {
                    if (FENCE_RE.containsMatchIn(line)) {
                        // The closing fence line is one atom; without its newline it may still
                        // grow.
                        feed(T_ATOM, lineAfter, openEnded = !lineNew)
                        inFence = false
                    } else {
                        feedInline(pos, lineEnd, lineNew)
                        if (lineNew) {
                            feed(T_SPACE, lineAfter, isBlank = line.isEmpty())
                        }
                    }
                    afterTable = false
                    pos = lineAfter
                } else if (FENCE_RE.containsMatchIn(line)) {
                    feed(T_ATOM, lineAfter, openEnded = !lineNew)
                    // An opening fence starts a block only once its newline has arrived.
                    inFence = lineNew
                    afterTable = false
                    pos = lineAfter
                } else if (TABLE_LINE_RE.containsMatchIn(line)) {
                    if (!lineNew) {
                        feed(T_ATOM, lineEnd, openEnded = true)
                        pos = lineAfter
                    } else {
                        val next = text.indexOf('\n', lineAfter)
                        val nextLine = if (next == -1) null else text.substring(lineAfter, next)
                        // A header row takes its separator row into the same unit.
                        val afterSep = if (!afterTable && nextLine != null && TABLE_LINE_RE.containsMatchIn(nextLine) && isSeparatorLine(nextLine)) next + 1 else lineAfter
                        feed(T_ATOM, afterSep)
                        pos = afterSep
                    }
                    afterTable = true
                } else {
                    if (WHOLE_LINE_ATOM_RE.containsMatchIn(line)) {
                        feed(T_ATOM, lineAfter, openEnded = !lineNew)
                    } else {
                        // Leading whitespace alone becomes glue when no block prefix matches.
                        val prefixMatch = LINE_PREFIX_RE.find(line) ?: LEADING_WS_RE.find(line)
                        val prefixLen = prefixMatch?.value?.length ?: 0
                        val afterPrefix = pos + prefixLen
                        if (prefixMatch != null) feed(T_GLUE, afterPrefix)
                        feedInline(afterPrefix, lineEnd, lineNew)
                        if (lineNew) {
                            feed(T_SPACE, lineAfter, isBlank = line.isEmpty())
                        }
                    }
                    afterTable = false
                    pos = lineAfter
                }
                if (lineNew) close()
            }
            // The tail can still grow if it is an open-ended atom, bare glue, or a word with no
            // space after it.
            val openTail = openUnit && (atomOpen || lastClass == T_GLUE || (lastClass == T_WORD && !trailingSpace))
            close()
            return openTail
        }
    }
}
