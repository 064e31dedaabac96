/*
 * Maps internal tool names to short Chinese display labels and formats elapsed milliseconds for
 * display.
 */
package vip.goldclaw.clawdesk

object ToolLabels {
    private val table = mapOf(
        "exec" to "运行命令",
        "process" to "等待进程",
        "read" to "读取文件",
        "write" to "写入文件",
        "edit" to "编辑文件",
        "browser" to "浏览器",
        "web_search" to "搜索网页",
        "web_fetch" to "读取网页",
        "use_my_browser" to "控制浏览器",
        "memory_search" to "查记忆",
        "memory_get" to "查记忆",
        "message" to "发送消息",
        "image" to "看图",
        "cron" to "设置提醒",
        "canvas" to "画布",
        "sessions_spawn" to "子任务",
        "generate_image" to "生成图片",
        "convert_to_pdf" to "转 PDF",
        "doc_read" to "读文档",
        "docx_create" to "生成 Word",
        "docx_outline" to "读 Word 结构",
        "docx_edit" to "修改 Word",
        "xlsx_create" to "生成 Excel",
        "xlsx_edit" to "修改 Excel",
        "pptx_create" to "生成 PPT",
        "pptx_edit" to "修改 PPT",
        "office_qa" to "检查排版",
        "list_todos" to "查待办",
        "get_weather" to "查天气",
        "recognize_scoring_sheet" to "识别表格",
        "get_invite_card" to "取邀请卡",
        "get_invite_stats" to "查邀请战绩"
    )

    /**
     * An unknown tool name is shown as it is, so new tools still get a label.
     */
    fun label(name: String): String = table[name] ?: name

    /**
     * Each unit truncates rather than rounds. For example, 999 gives "999ms", 59_999 gives "59s",
     * and 75_000 gives "1m15s", with the seconds zero-padded to two digits.
     */
    fun duration(ms: Int): String = when {
        ms < 1000 -> "${ms}ms"
        ms < 60_000 -> "${ms / 1000}s"
        else -> "${ms / 60_000}m${String.format("%02d", (ms / 1000) % 60)}s"
    }
}
