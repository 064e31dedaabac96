package vip.goldclaw.clawdesk

import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationTitleTest {
    @Test fun placeholderTakesTheFirstReadableLineCutToTenCodePoints() {
        assertEquals(ConversationTitle.DEFAULT, ConversationTitle.placeholder(null))
        assertEquals(ConversationTitle.DEFAULT, ConversationTitle.placeholder(" \n\t\n"))
        // Attachment markers and markdown do not reach the title.
        assertEquals("看看这个", ConversationTitle.placeholder("![a.png](clawdesk-file:1)\n## **看看这个**"))
        assertEquals("合同要点", ConversationTitle.placeholder("[media attached: x.pdf]\n- [合同要点](https://x)"))
        assertEquals(ConversationTitle.DEFAULT, ConversationTitle.placeholder("[微信附件: a.doc]"))
        assertEquals("a b", ConversationTitle.placeholder("  a \u3000  b  "))
        // Ten code points at most, never splitting a surrogate pair, trimmed after the cut.
        assertEquals("一二三四五六七八九十", ConversationTitle.placeholder("一二三四五六七八九十十一"))
        assertEquals("😀".repeat(10), ConversationTitle.placeholder("😀".repeat(12)))
        assertEquals("abcdefghi", ConversationTitle.placeholder("abcdefghi jk"))
    }
}
