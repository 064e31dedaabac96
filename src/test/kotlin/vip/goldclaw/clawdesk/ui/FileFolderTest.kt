/*
 * Checks how a file is put in a folder and how a folder's files are split into month sections.
 * classify goes by the name's extension first, then by the server's category, then falls back to
 * OTHER. fileSections groups files by month, newest month first, and puts undated files in one
 * last section.
 */
package vip.goldclaw.clawdesk.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import vip.goldclaw.clawdesk.net.Api

/** The file grid: which folder a file lands in, and the month sections inside a folder. */
class FileFolderTest {
    /**
     * Builds a RemoteFile with a fixed size of 10 and a null fifth argument, so only id, name,
     * timestamp and category change between cases.
     */
    private fun f(id: String, name: String, at: String? = null, category: String? = null) =
        Api.RemoteFile(id, name, 10L, at, null, category)

    @Test fun extensionDecidesThenCategoryThenOther() {
        assertEquals(FileFolder.IMAGE, FileFolder.classify("A.JPG", null))
        // The extension wins even when the category disagrees: for x.tar.gz only the last
        // extension is read, and clip.ts goes to TEXT rather than following the video category.
        assertEquals(FileFolder.ARCHIVE, FileFolder.classify("x.tar.gz", "image"))
        assertEquals(FileFolder.TEXT, FileFolder.classify("clip.ts", "video"))
        // A name with no extension, or with only a trailing dot, leaves the choice to the
        // category.
        assertEquals(FileFolder.WORD, FileFolder.classify("report", "document"))
        assertEquals(FileFolder.EXCEL, FileFolder.classify("data.", "spreadsheet"))
        assertEquals(FileFolder.OTHER, FileFolder.classify("blob.bin", null))
        assertEquals(FileFolder.OTHER, FileFolder.classify("blob", "unknown"))
        assertEquals(FileFolder.PDF, f("1", "a.pdf").folder)
    }

    @Test fun folderFilesFallIntoMonthSectionsNewestFirstUndatedLast() {
        val files = listOf(
            f("a", "a.txt", "2026-11-30T10:00:00Z"),
            f("b", "b.txt", null),
            f("c", "c.txt", "2026-12-02T09:00:00+08:00"),
            f("d", "d.txt", "2025-12-31 23:00:00"),
            f("e", "e.txt", "2026-12-15T09:00:00Z"),
        )
        // The timestamps mix a Z offset, a +08:00 offset and a space-separated form with no
        // offset, so all three must parse. e comes before c inside the newest section, which means
        // files within a section are newest first too.
        val sections = fileSections(files)
        assertEquals(listOf("2026年12月", "2026年11月", "2025年12月", "更早"), sections.map { it.title })
        assertEquals(listOf("e", "c"), sections[0].files.map { it.id })
        assertEquals(listOf("b"), sections.last().files.map { it.id })
    }
}
