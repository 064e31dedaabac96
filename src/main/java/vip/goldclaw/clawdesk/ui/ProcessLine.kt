package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.ToolStep
import vip.goldclaw.clawdesk.net.Api

/**
 * The "agent is at work" vocabulary shown while a chat is busy. [musing]
 * fills the gaps between events with a slow cycle of "thinking" poses. A tool
 * call becomes a human phrase ("正在搜索网页 …"), and a finished turn's
 * activities collapse into one secondary line ("搜索了网页、读取了网页等 3 步").
 */
object ProcessLine {

    // tool id → (in-progress, done). Unknown tools render generically.
    private val ACTIONS: Map<String, Pair<String, String>> = linkedMapOf(
        "exec" to ("运行命令" to "运行了命令"),
        "process" to ("等待进程" to "等待了进程"),
        "read" to ("读取文件" to "读取了文件"),
        "write" to ("写入文件" to "写入了文件"),
        "edit" to ("编辑文件" to "编辑了文件"),
        "browser" to ("操作浏览器" to "操作了浏览器"),
        "web_search" to ("搜索网页" to "搜索了网页"),
        "web_fetch" to ("读取网页" to "读取了网页"),
        "use_my_browser" to ("控制浏览器" to "控制了浏览器"),
        "memory_search" to ("查记忆" to "查了记忆"),
        "memory_get" to ("查记忆" to "查了记忆"),
        "message" to ("发送消息" to "发送了消息"),
        "image" to ("看图片" to "看了图片"),
        "cron" to ("设置提醒" to "设置了提醒"),
        "canvas" to ("使用画布" to "使用了画布"),
        "sessions_spawn" to ("派子任务" to "派了子任务"),
        "generate_image" to ("生成图片" to "生成了图片"),
        "convert_to_pdf" to ("转 PDF" to "转了 PDF"),
        "doc_read" to ("读文档" to "读了文档"),
        "docx_create" to ("生成 Word" to "生成了 Word"),
        "docx_outline" to ("读 Word 结构" to "读了 Word 结构"),
        "docx_edit" to ("修改 Word" to "修改了 Word"),
        "xlsx_create" to ("生成 Excel" to "生成了 Excel"),
        "xlsx_edit" to ("修改 Excel" to "修改了 Excel"),
        "pptx_create" to ("生成 PPT" to "生成了 PPT"),
        "pptx_edit" to ("修改 PPT" to "修改了 PPT"),
        "office_qa" to ("检查排版" to "检查了排版"),
        "list_todos" to ("查待办" to "查了待办"),
        "get_weather" to ("查天气" to "查了天气"),
        "recognize_scoring_sheet" to ("识别表格" to "识别了表格"),
        "get_invite_card" to ("取邀请卡" to "取了邀请卡"),
        "get_invite_stats" to ("查邀请战绩" to "查了邀请战绩"),
        "mac_files" to ("操作电脑文件" to "操作了电脑文件"),
        "mac_browser" to ("操作电脑浏览器" to "操作了电脑浏览器"),
        "mac_screen" to ("操作电脑屏幕" to "操作了电脑屏幕"),
        "market_data" to ("查金融数据" to "查了金融数据"),
        "ledger" to ("记账" to "记了账"),
        "ledger_query" to ("查账本" to "查了账本"),
    )

    /**
     * Tools whose output is a raw terminal trace (`drwxr-xr-x … staff …`).
     * These never carry a caption or result text.
     */
    val RAW_OUTPUT_TOOLS = setOf("exec", "process", "bash", "shell")

    /**
     * Unknown tools fall back to "用 " plus the raw id.
     */
    fun action(tool: String): String = ACTIONS[tool]?.first ?: "用 $tool"

    fun past(tool: String): String = ACTIONS[tool]?.second ?: "用了 $tool"

    /**
     * Blank content adds nothing, so no trailing space appears.
     */
    fun running(tool: String, content: String): String =
        "正在${action(tool)}" + content.trim().let { if (it.isEmpty()) "" else " $it" }

    /** Elapsed time in whole seconds, at least 1: "5秒". */
    fun seconds(elapsedMs: Long): String = "${maxOf(1, elapsedMs / 1000)}秒"

    // The animated "thinking" line cycles one pose every three seconds.
    const val MUSING_PERIOD_MS = 3000L
    val MUSING = listOf("抽丝剥茧中", "琢磨中", "推敲中", "梳理中", "斟酌中", "思考中")

    /** What to say while the model runs but nothing has fired yet. */
    fun musing(elapsedMs: Long): String {
        // Clamping keeps the index non-negative, since a negative elapsed time would give a
        // negative remainder. For example, 7000 ms gives 7000/3000 = 2, which shows "推敲中", and
        // 20000 ms gives 6 % 6 = 0, which wraps back to "抽丝剥茧中".
        val index = ((elapsedMs.coerceAtLeast(0L) / MUSING_PERIOD_MS) % MUSING.size).toInt()
        return MUSING[index]
    }

    /** Header line of the done-state fold: "搜索了网页、读取了网页等 3 步". */
    fun title(calls: List<String>): String? {
        if (calls.isEmpty()) return null
        // Distinct past phrases are counted, not tool ids, so memory_search and memory_get both
        // fold into one "查了记忆".
        val names = calls.map { past(it) }.distinct()
        return when (names.size) {
            1 -> names[0]
            2 -> "${names[0]}、${names[1]}"
            else -> "${names[0]}、${names[1]}等 ${calls.size} 步"
        }
    }

    /** The live status line shown while a turn streams. */
    fun liveStatus(
        stopping: Boolean,
        runningTool: String?,
        runningContent: String,
        calls: List<String>,
        thinking: Boolean,
        elapsedMs: Long,
    ): String = when {
        stopping -> "正在停止…"
        runningTool != null -> running(runningTool, runningContent)
        // The non-null assertion holds because title returns null only for an empty list, and this
        // branch requires calls to be non-empty.
        calls.isNotEmpty() && !thinking -> title(calls)!!
        else -> musing(elapsedMs)
    }

    /**
     * A line that is a raw unix one-liner — a permission string, a CI id, a
     * hash, an absolute path or shell plumbing.
     */
    fun looksLikeRawTrace(text: String): Boolean {
        val traces = listOf(
            // `-rw-r--r--`, `drwxr-xr-x@`, `lrwxrwxrwx`.
            Regex("(?:^|\\s)[-dlcbps][rwxsStT-]{9}(?:[.@+]|\\s|$)"),
            Regex("\\bci-\\d+\\b"),
            Regex("[0-9a-f]{16,}", RegexOption.IGNORE_CASE),
            Regex("(?:^|\\s)/(?:opt|home|tmp|var|usr|etc|root|private|Users)/"),
            Regex("[|;<>`\$]|&&|\\btotal \\d+\\b"),
        )
        // A single matching pattern is enough. A lone "|" or "$", or a run of 16 hex digits, marks
        // the text as a trace.
        return traces.any { it.containsMatchIn(text) }
    }

    /**
     * The short caption under a tool row. Empty for raw-output tools, for
     * empty, too long or multi-line text, and for raw traces.
     */
    fun humanDetail(tool: String, detail: String): String {
        // Raw-output tools are checked first, so their detail is never inspected.
        if (tool in RAW_OUTPUT_TOOLS) return ""
        val clean = detail.trim()
        val limit = when (tool) {
            "web_search" -> 120
            else -> 48
        }
        // The limit counts UTF-16 chars after trimming. web_search gets 120 so that queries
        // survive.
        if (clean.isEmpty() || clean.length > limit) return ""
        // A caption is a single line.
        if (clean.any { it == '\r' || it == '\n' || it == '\t' }) return ""
        return if (looksLikeRawTrace(clean)) "" else clean
    }

    /** One row in the tool-activity card. */
    sealed interface CardRow

    /** Text the model wrote between tool calls, shown as a quiet line in the card. */
    data class NarrationRow(val text: String) : CardRow

    /**
     * @param result the tool's result text, filled in when its result arrives.
     * @param results the structured result records behind [result]; empty when
     * the tool produced none.
     */
    data class ToolRow(
        val tool: String,
        val content: String,
        val result: String,
        val done: Boolean,
        val results: List<Api.ToolResult> = emptyList(),
    ) : CardRow {
        val actionText: String get() = (if (done) "已" else "正在") + action(tool)

        /** Whether there is anything behind a fold: result records, or a result line. */
        val expandable: Boolean get() = results.isNotEmpty() || result.isNotBlank()

        /** Whether the card shows the tool's result records for this row. */
        val showsResultList: Boolean get() = results.isNotEmpty()
    }

    /**
     * A tool's result shaped for its row. Raw-output tools and raw traces drop
     * theirs; longer text is cut to 300 chars with "…".
     */
    fun resultText(tool: String, detail: String): String {
        if (tool in RAW_OUTPUT_TOOLS) return ""
        val clean = detail.trim()
        if (clean.isEmpty() || looksLikeRawTrace(clean)) return ""
        // Kept text is at most 300 chars plus the ellipsis, 301 in all.
        return if (clean.length > 300) clean.substring(0, 300) + "…" else clean
    }

    /**
     * Collapses the in-flight pipeline into display rows. When [generating] is
     * set, every tool row is shown as done regardless of its own phase events.
     */
    fun cardRows(items: List<Api.ProcessItem>, generating: Boolean): List<CardRow> {
        // A text item before the last tool is a mid-turn narration; text after
        // the last tool is not part of the card.
        val lastTool = items.indexOfLast { it.kind == "tool" }
        // With no tool item there is no card at all, even when narration text exists.
        if (lastTool < 0) return emptyList()
        val rows = mutableListOf<CardRow>()
        items.forEachIndexed { i, item ->
            when {
                // Narration counts only before the last tool. Blank text items are skipped.
                item.kind == "text" && i < lastTool ->
                    if (item.text.isNotBlank()) rows += NarrationRow(item.text.trim())
                item.kind == "tool" && (item.phase == "result" || item.phase == "end") -> {
                    // The first unfinished row of the same tool owns this result.
                    val index = rows.indexOfFirst { it is ToolRow && it.tool == item.name && !it.done }
                    if (index >= 0) {
                        val row = rows[index] as ToolRow
                        rows[index] = row.copy(
                            result = resultText(item.name, item.detail),
                            done = true,
                            results = item.results,
                        )
                    } else rows += ToolRow(item.name, "", resultText(item.name, item.detail), true, item.results)
                }
                // Any other tool phase opens a new pending row with an empty result.
                item.kind == "tool" -> rows += ToolRow(item.name, humanDetail(item.name, item.detail), "", false)
            }
        }
        if (!generating) return rows
        // While generating, leftover pending rows are forced to done so nothing keeps showing
        // "正在".
        return rows.map { if (it is ToolRow) it.copy(done = true) else it }
    }

    /** Whether the URL has an http or https scheme. */
    fun openable(url: String): Boolean = Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)

    /** Tool rows built from recorded steps; all are done when [generating] is set. */
    fun cardRowsFromSteps(steps: List<ToolStep>, generating: Boolean): List<CardRow> = steps.map {
        // Steps carry no result line, so expandable depends only on the result records.
        ToolRow(it.name, humanDetail(it.name, it.detail), "", generating || it.done, it.results)
    }

    /**
     * Order and duplicates are kept, because title counts every call.
     */
    fun calls(rows: List<CardRow>): List<String> = rows.filterIsInstance<ToolRow>().map { it.tool }

    /**
     * Records a thinking update: replaces that block's entry and keeps the
     * blocks ordered by index. Negative block indices are ignored.
     */
    fun apply(blocks: List<LiveThinkingBlock>, u: Api.ThinkingUpdate): List<LiveThinkingBlock> {
        if (u.block < 0) return blocks
        // The block's old entry is removed before the new one is appended, so each block index
        // appears at most once.
        val next = (blocks.filterNot { it.block == u.block } + LiveThinkingBlock(u.block, u.done))
            .sortedBy { it.block }
        return next
    }

    /** Whether the newest block is still open. */
    fun thinkingNow(blocks: List<LiveThinkingBlock>): Boolean {
        val last = blocks.lastOrNull()
        // An empty list counts as not thinking.
        return last != null && !last.done
    }
}
