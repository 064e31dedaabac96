package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.PreviewFile

// ---------- 解析 ----------

private val FENCE_OPEN = Regex("^[ \\t]*(```+|~~~+)[ \\t]*([^`\\s]*)")
private val HEADING = Regex("^[ \\t]{0,3}(#{1,6})[ \\t]+(.*?)(?:[ \\t]+#+)?[ \\t]*$")
private val RULE = Regex("^[ \\t]{0,3}([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$")
private val QUOTE = Regex("^[ \\t]*>[ \\t]?(.*)$")
private val LIST_ITEM = Regex("^([ \\t]*)([-*+]|\\d{1,9}[.)])[ \\t]+(?:\\[([ xX])\\][ \\t]+)?(.*)$")
private val FILE_LINE = Regex("^[ \\t]*!\\[([^\\]]*)\\]\\(clawdesk-file:([^)\\s]+)\\)[ \\t]*$")
private val PLACE_LINE = Regex("^[ \\t]*\\[\\[place:([^|\\]]+)(?:\\|([^\\]]*))?\\]\\][ \\t]*$")
private val MAP_LINE = Regex("^[ \\t]*\\[\\[map:(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)(?:\\|([^|\\]]*))?(?:\\|([^\\]]*))?\\]\\][ \\t]*$")
private val TABLE_SEP_CELL = Regex(":?-+:?")

private fun tableCells(line: String): List<String> =
    line.trim().trim('|').split('|').map { it.trim() }

private fun isTableSeparator(line: String): Boolean =
    line.contains('-') && tableCells(line).let { cells -> cells.isNotEmpty() && cells.all { it.matches(TABLE_SEP_CELL) } }

/** 把 markdown 正文切成块：标题、列表、引用、代码、表格、分隔线、文件卡、地点卡与地图卡，其余为段落。 */
internal fun parseMarkdownBlocks(raw: String): List<MdBlock> {
    val lines = raw.replace("\r\n", "\n").split("\n")
    val blocks = mutableListOf<MdBlock>()
    val para = mutableListOf<String>()
    fun flush() {
        if (para.isNotEmpty()) blocks += MdBlock.Paragraph(para.joinToString("\n").trim())
        para.clear()
    }
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val fence = FENCE_OPEN.find(line)
        when {
            line.isBlank() -> { flush(); i++ }
            fence != null -> {
                flush()
                val marker = fence.groupValues[1]
                val body = mutableListOf<String>()
                i++
                // An unclosed fence runs to the end of the text.
                while (i < lines.size && !lines[i].trimStart().startsWith(marker)) body += lines[i++]
                i++
                blocks += MdBlock.Code(body.joinToString("\n"), fence.groupValues[2])
            }
            HEADING.matches(line) -> {
                flush()
                val m = HEADING.find(line)!!
                blocks += MdBlock.Heading(m.groupValues[1].length, m.groupValues[2])
                i++
            }
            RULE.matches(line) -> { flush(); blocks += MdBlock.Rule; i++ }
            FILE_LINE.matches(line) -> {
                flush()
                val m = FILE_LINE.find(line)!!
                blocks += MdBlock.File(m.groupValues[1].ifBlank { "文件" }, m.groupValues[2])
                i++
            }
            PLACE_LINE.matches(line) -> {
                flush()
                val m = PLACE_LINE.find(line)!!
                blocks += MdBlock.PlaceCard(m.groupValues[1].trim(), m.groupValues[2].trim())
                i++
            }
            MAP_LINE.matches(line) -> {
                flush()
                val m = MAP_LINE.find(line)!!
                blocks += MdBlock.MapCard(m.groupValues[1].toDouble(), m.groupValues[2].toDouble(), m.groupValues[3].trim(), m.groupValues[4].trim())
                i++
            }
            line.contains('|') && i + 1 < lines.size && isTableSeparator(lines[i + 1]) -> {
                flush()
                val header = tableCells(line)
                val aligns = tableCells(lines[i + 1]).map {
                    when {
                        it.startsWith(':') && it.endsWith(':') -> MdAlign.Center
                        it.endsWith(':') -> MdAlign.End
                        else -> MdAlign.Start
                    }
                }
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) rows += tableCells(lines[i++])
                blocks += MdBlock.Table(header, aligns, rows)
            }
            QUOTE.matches(line) -> {
                flush()
                val body = mutableListOf<String>()
                while (i < lines.size && QUOTE.matches(lines[i])) body += QUOTE.find(lines[i++])!!.groupValues[1]
                blocks += MdBlock.Quote(body.joinToString("\n").trim())
            }
            LIST_ITEM.matches(line) -> {
                flush()
                val items = mutableListOf<MdListItem>()
                while (i < lines.size) {
                    val l = lines[i]
                    val m = LIST_ITEM.find(l)
                    if (m != null) {
                        val indent = m.groupValues[1].replace("\t", "    ").length
                        val marker = m.groupValues[2]
                        val check = m.groupValues[3]
                        items += MdListItem(
                            m.groupValues[4],
                            marker.dropLast(1).toIntOrNull()?.takeIf { marker.last() == '.' || marker.last() == ')' },
                            indent / 2,
                            if (check.isEmpty()) null else check != " ",
                        )
                        i++
                    } else if (l.isNotBlank() && (l.startsWith(" ") || l.startsWith("\t")) && items.isNotEmpty()) {
                        // An indented line continues the item above.
                        val last = items.removeAt(items.lastIndex)
                        items += last.copy(text = last.text + "\n" + l.trim())
                        i++
                    } else break
                }
                blocks += MdBlock.ListBlock(items)
            }
            else -> { para += line; i++ }
        }
    }
    flush()
    return blocks
}

private val URL_RE = Regex("https?://[^\\s<>()\\[\\]\"'，。；！？、）】]+")

/** 行内：`代码`、**粗体**、*斜体*、~~删除线~~、[文字](链接) 与裸链接。 */
internal fun parseInline(text: String): List<MdInline> {
    val out = mutableListOf<MdInline>()
    val plain = StringBuilder()
    fun flushPlain() {
        if (plain.isNotEmpty()) out += MdInline.Text(plain.toString())
        plain.clear()
    }
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c == '\\' && i + 1 < text.length && text[i + 1] in "\\`*_~[]()#>|!") {
            plain.append(text[i + 1]); i += 2; continue
        }
        if (c == '`') {
            val end = text.indexOf('`', i + 1)
            if (end > i + 1) { flushPlain(); out += MdInline.Code(text.substring(i + 1, end)); i = end + 1; continue }
        }
        val pair = when {
            text.startsWith("**", i) -> "**" to MdStyle.Bold
            text.startsWith("__", i) -> "__" to MdStyle.Bold
            text.startsWith("~~", i) -> "~~" to MdStyle.Strike
            c == '*' || c == '_' -> c.toString() to MdStyle.Italic
            else -> null
        }
        if (pair != null) {
            val (mark, style) = pair
            val end = text.indexOf(mark, i + mark.length)
            val inner = if (end > i + mark.length) text.substring(i + mark.length, end) else ""
            // `_` inside words (snake_case) and markers around spaces stay literal.
            val wordInside = mark == "_" && i > 0 && text[i - 1].isLetterOrDigit()
            if (inner.isNotEmpty() && !inner.first().isWhitespace() && !inner.last().isWhitespace() && !wordInside) {
                flushPlain()
                out += MdInline.Styled(style, parseInline(inner))
                i = end + mark.length
                continue
            }
        }
        if (c == '[') {
            val close = text.indexOf("](", i + 1)
            val end = if (close > i) text.indexOf(')', close + 2) else -1
            if (close > i && end > close) {
                flushPlain()
                out += MdInline.Link(text.substring(close + 2, end).trim(), parseInline(text.substring(i + 1, close)))
                i = end + 1
                continue
            }
        }
        if (c == 'h') {
            val m = URL_RE.matchAt(text, i)
            if (m != null) {
                flushPlain()
                out += MdInline.Link(m.value, listOf(MdInline.Text(m.value)))
                i += m.value.length
                continue
            }
        }
        plain.append(c); i++
    }
    flushPlain()
    return out
}

// ---------- 渲染 ----------

/**
 * 聊天正文。[renderMarkdown] 为假时原样显示（流式半截语法不解析）；
 * 有 [sentAt] 的是已完成的消息，走进程级缓存，否则按流式前缀缓存解析。
 */
@Composable
internal fun MarkdownText(
    text: String,
    renderMarkdown: Boolean = true,
    sentAt: Long? = null,
    onPreview: (PreviewFile) -> Unit = {},
) {
    val c = Claw.colors
    val scale = LocalChatFontScale.current
    val body = (16.5f * scale).sp
    if (!renderMarkdown) {
        Text(text, color = c.ink, fontSize = body, lineHeight = body * 1.5f)
        return
    }
    val blocks = if (sentAt == null) LiveMarkdownCache.blocks(text) else MarkdownCache.blocks(text)
    val sheetHost = LocalChatSheetHost.current
    val accent = MaterialTheme.colorScheme.primary
    val codeBg = MaterialTheme.colorScheme.surfaceVariant
    fun inline(s: String): AnnotatedString = buildAnnotatedString {
        fun emit(nodes: List<MdInline>) {
            nodes.forEach { n ->
                when (n) {
                    is MdInline.Text -> append(n.text)
                    is MdInline.Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(n.text) }
                    is MdInline.Styled -> withStyle(
                        when (n.style) {
                            MdStyle.Bold -> SpanStyle(fontWeight = FontWeight.SemiBold)
                            MdStyle.Italic -> SpanStyle(fontStyle = FontStyle.Italic)
                            MdStyle.Strike -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                        },
                    ) { emit(n.children) }
                    is MdInline.Link -> withLink(
                        LinkAnnotation.Clickable(
                            n.url,
                            TextLinkStyles(SpanStyle(color = accent)),
                        ) { sheetHost?.value = ChatSheet.Link(n.url) {} },
                    ) { emit(n.children) }
                }
            }
        }
        emit(parseInline(s))
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEach { b ->
            when (b) {
                is MdBlock.Paragraph -> Text(inline(b.text), color = c.ink, fontSize = body, lineHeight = body * 1.5f)
                is MdBlock.Heading -> Text(
                    inline(b.text),
                    color = c.ink,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = (when (b.level) { 1 -> 21f; 2 -> 19f; 3 -> 17.5f; else -> 16.5f } * scale).sp,
                )
                is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    b.items.forEach { item ->
                        Row(Modifier.padding(start = (item.level * 16).dp)) {
                            val mark = when {
                                item.checked == true -> "☑"
                                item.checked == false -> "☐"
                                item.number != null -> "${item.number}."
                                else -> "•"
                            }
                            Text(mark, color = c.ink2, fontSize = body, modifier = Modifier.widthIn(min = 18.dp).padding(end = 6.dp))
                            Text(inline(item.text), color = c.ink, fontSize = body, lineHeight = body * 1.5f)
                        }
                    }
                }
                is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(c.hair))
                    Text(inline(b.text), color = c.ink2, fontSize = body, modifier = Modifier.padding(start = 10.dp))
                }
                is MdBlock.Code -> Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(codeBg)
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                ) { Text(b.text, fontFamily = FontFamily.Monospace, fontSize = (13.5f * scale).sp, color = c.ink) }
                is MdBlock.Table -> Column(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.fill),
                ) {
                    (listOf(b.header) + b.rows).forEachIndexed { r, cells ->
                        Row {
                            b.header.indices.forEach { col ->
                                Text(
                                    inline(cells.getOrElse(col) { "" }),
                                    modifier = Modifier.width(120.dp).padding(horizontal = 10.dp, vertical = 7.dp),
                                    color = c.ink,
                                    fontSize = (14.5f * scale).sp,
                                    fontWeight = if (r == 0) FontWeight.SemiBold else FontWeight.Normal,
                                    textAlign = when (b.aligns.getOrElse(col) { MdAlign.Start }) {
                                        MdAlign.Start -> TextAlign.Start
                                        MdAlign.Center -> TextAlign.Center
                                        MdAlign.End -> TextAlign.End
                                    },
                                )
                            }
                        }
                        if (r == 0) HorizontalDivider(color = c.hair)
                    }
                }
                MdBlock.Rule -> HorizontalDivider(color = c.hair)
                is MdBlock.File -> ChatAttachment(b.name, b.id, sentAt, onPreview)
                is MdBlock.PlaceCard -> PlaceCard(b.name, b.city)
                is MdBlock.MapCard -> MapCard(b.lat, b.lng, b.title, b.address)
            }
        }
    }
}
