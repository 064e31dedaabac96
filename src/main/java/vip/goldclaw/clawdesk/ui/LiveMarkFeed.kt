package vip.goldclaw.clawdesk.ui

/**
 * Pushes tool and steer marks onto a live reply's mark list, flushing the reveal
 * whenever a mark is added.
 */
object LiveMarkFeed {
    /** Notes a tool event at [textLength]; calls [flush] and returns true if the mark list grew. */
    fun tool(
        marks: MutableList<LiveToolMark>,
        name: String,
        phase: String,
        textLength: Int,
        flush: (Int) -> Unit,
    ): Boolean {
        // note may leave the list unchanged, so growth is measured by size and flush runs only
        // when a mark was added.
        val before = marks.size
        LiveReplyLayout.note(marks, name, phase, textLength)
        val grew = marks.size > before
        if (grew) flush(textLength)
        return grew
    }

    /** Adds a steer mark anchored at [textLength], then calls [flush]. */
    fun steer(
        marks: MutableList<LiveToolMark>,
        textLength: Int,
        flush: (Int) -> Unit,
    ) {
        // A steer mark is always appended, so flush runs every time.
        marks += LiveToolMark.steer(textLength)
        flush(textLength)
    }
}
