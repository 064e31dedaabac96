/*
 * Tests the streamed-reply rules. StreamReveal moves a cursor over its target text in whole units
 * on each timed tick. LiveReplyLayout.settled holds back a trailing part that is still incomplete.
 * parseMarkdownBlocks and parseInline turn markdown into block and inline lists. Ticks take
 * explicit times, so pacing can be checked frame by frame.
 */
package vip.goldclaw.clawdesk.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the streamed reply: reveal units (StreamReveal), withheld tails (LiveReplyLayout), markdown blocks. */
class ChatRevealRulesTest {

    /** Every cursor position the reveal stops at while it drains [text]; 1 ms frames move at most one unit each. */
    private fun stops(text: String): List<Int> {
        val r = StreamReveal { it }
        r.setTarget(text, 0.0)
        val seen = mutableListOf(r.cursor)
        var t = 0.0
        while (r.cursor < text.length && t < 10_000) {
            t += 1.0
            r.tick(t)
            seen += r.cursor
        }
        assertEquals(text.length, r.cursor)
        return seen
    }

    @Test fun revealNeverStopsInsideATableHeadAFenceLineOrAListMarker() {
        val head = "| 名称 | 数量 |\n|:---|---:|\n"
        val table = stops(head + "| 苹果 | 3 |\n")
        // No stop falls inside the header and separator rows, so both appear in a single step.
        assertTrue(table.none { it in 1 until head.length })

        val fence = "```kotlin\n"
        val code = stops(fence + "val x = 1\n```\n")
        assertTrue(code.none { it in 1 until fence.length })

        val marker = "- "
        val list = stops("$marker 苹果和香蕉\n")
        assertTrue(list.none { it in 1..marker.length })
        // Positions 5 to 7 lie after the first hash, after both hashes and after the space, so the
        // heading marker never shows without its first character.
        assertTrue(stops("前言\n\n## 标题很长\n").none { it in 5..7 })
    }

    @Test fun aSmallBacklogIsPacedAtTheMinimumRateAndKeepsTheFractionalCarry() {
        val r = StreamReveal { it }
        r.setTarget("a b c d e\n", 0.0)
        // 24 units a second over four 60 fps frames is 1.6 units: one shows, the rest carries.
        for (frame in 0..4) r.tick(frame * StreamReveal.FRAME_MS)
        assertEquals(2, r.cursor)
        for (frame in 5..7) r.tick(frame * StreamReveal.FRAME_MS)
        // Seven frame intervals give 2.8 units, counting the carried 0.6, so two units show and
        // the cursor reaches 4.
        assertEquals(4, r.cursor)
    }

    @Test fun settledWithholdsAnUnfinishedTableOrLastLine() {
        assertEquals("前言\n", LiveReplyLayout.settled("前言\n| a | b |\n"))
        // A row cut off before its closing pipe and newline is withheld, while the header and
        // separator before it are kept.
        assertEquals("前言\n| a | b |\n|---|:-:|\n", LiveReplyLayout.settled("前言\n| a | b |\n|---|:-:|\n| 1 | 2"))
        assertEquals("前言\n| a | b |\n|---|:-:|\n| 1 | 2 |\n", LiveReplyLayout.settled("前言\n| a | b |\n|---|:-:|\n| 1 | 2 |\n"))
        // a row of dashes that is not a separator keeps the whole trailing table back
        assertEquals("前言\n", LiveReplyLayout.settled("前言\n| a | b |\n| x- | y |\n"))
        // An unfinished heading on the last line is held back, but a plain last line is shown as
        // it streams.
        assertEquals("第一行\n", LiveReplyLayout.settled("第一行\n## 半个标"))
        assertEquals("第一行\n普通", LiveReplyLayout.settled("第一行\n普通"))
    }

    @Test fun markdownSplitsIntoBlocksAndInlineRuns() {
        val blocks = parseMarkdownBlocks(
            """
            |# 周报
            |第一段
            |接着一行
            |
            |- [x] 已完成
            |  - 子项
            |2. 第二
            |> 引用
            |```py
            |print(1)
            |```
            || 列 | 值 |
            ||:-:|--:|
            || a | 1 |
            |---
            |![报告.pdf](clawdesk-file:f_12)
            |[[place:西湖|杭州]]
            |[[map:30.25,120.16|断桥|北山街]]
            """.trimMargin(),
        )
        // Consecutive lines join into one paragraph with a newline. The checked box, the two-space
        // indent (level 1) and the ordered number 2 all land in one list. The alignments :-: and
        // --: map to Center and End.
        assertEquals(
            listOf(
                MdBlock.Heading(1, "周报"),
                MdBlock.Paragraph("第一段\n接着一行"),
                MdBlock.ListBlock(listOf(MdListItem("已完成", null, 0, true), MdListItem("子项", null, 1), MdListItem("第二", 2, 0))),
                MdBlock.Quote("引用"),
                MdBlock.Code("print(1)", "py"),
                MdBlock.Table(listOf("列", "值"), listOf(MdAlign.Center, MdAlign.End), listOf(listOf("a", "1"))),
                MdBlock.Rule,
                MdBlock.File("报告.pdf", "f_12"),
                MdBlock.PlaceCard("西湖", "杭州"),
                MdBlock.MapCard(30.25, 120.16, "断桥", "北山街"),
            ),
            blocks,
        )
        // The asterisk inside the code span stays literal, the underscores in snake_case_name are
        // not emphasis, and a bare URL becomes a link whose text is the URL itself.
        assertEquals(
            listOf(
                MdInline.Text("看 "),
                MdInline.Styled(MdStyle.Bold, listOf(MdInline.Text("这里"))),
                MdInline.Text(" 和 "),
                MdInline.Link("https://a.cn/x", listOf(MdInline.Text("链接"))),
                MdInline.Text(" "),
                MdInline.Code("a*b"),
                MdInline.Text(" snake_case_name "),
                MdInline.Link("https://b.cn", listOf(MdInline.Text("https://b.cn"))),
            ),
            parseInline("看 **这里** 和 [链接](https://a.cn/x) `a*b` snake_case_name https://b.cn"),
        )
        assertEquals(listOf("报告.pdf" to "f_12"), extractFileMarkers("见 ![报告.pdf](clawdesk-file:f_12) 附件"))
    }

    @Test fun aHeadingKeepsAHashOnItsLastWordAndALongerFenceHoldsAShorterOne() {
        // A closing run of hashes after a space is stripped, but C# keeps its hash.
        assertEquals(listOf(MdBlock.Heading(2, "C#"), MdBlock.Heading(2, "周报")), parseMarkdownBlocks("## C#\n## 周报 ##"))
        // The four-backtick fence runs until the next four-backtick line, so the triple-backtick
        // lines inside it are code text.
        assertEquals(
            listOf(MdBlock.Code("```py\nprint(1)\n```", "md"), MdBlock.Paragraph("后记")),
            parseMarkdownBlocks("````md\n```py\nprint(1)\n```\n````\n后记"),
        )
    }
}
