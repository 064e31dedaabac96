/*
 * Tests ShareInbox and ShareCompose. ShareInbox copies the streams of a share intent into a
 * share-inbox cache folder through an asynchronous read. A refused share keeps no copies and
 * leaves an error until it is dismissed. An accepted share stays open and blocks the next one;
 * dismissing it deletes the copies. ShareCompose builds the outgoing message.
 */
package vip.goldclaw.clawdesk.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing into the app: how much may come in (10 files, 20 MB each, 32 MB in all) and what is sent. */
@RunWith(RobolectricTestRunner::class)
class ShareInboxTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val inboxDir get() = File(app.cacheDir, "share-inbox")

    /** [size] zero bytes, produced as read. */
    private class Zeros(private var left: Long) : InputStream() {
        override fun read() = if (left-- > 0) 0 else -1
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // Each read is capped at what is left, so the last read may be short and large sizes
            // never need a real buffer of data.
            val n = minOf(len.toLong(), left).toInt()
            left -= n
            return n
        }
    }

    /**
     * The index and size in each URI keep them distinct. Each URI is backed by its own Zeros
     * stream in the shadow content resolver.
     */
    private fun shared(vararg sizes: Long): ArrayList<Uri> = ArrayList(sizes.mapIndexed { i, size ->
        Uri.parse("content://test.share/$i-$size").also {
            shadowOf(app.contentResolver).registerInputStream(it, Zeros(size))
        }
    })

    private fun receive(inbox: ShareInbox, uris: ArrayList<Uri>, text: String? = null) {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        inbox.receive(intent)
        val until = System.currentTimeMillis() + 30_000
        // Idling the main looper lets the read's completion land. The 30-second bound keeps a
        // stuck read from hanging the test.
        while (inbox.reading && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertFalse("read did not finish", inbox.reading)
    }

    private fun assertRefused(inbox: ShareInbox, message: String) {
        assertTrue(inbox.readFailed)
        assertEquals(message, inbox.error)
        assertTrue(inbox.files.isEmpty())
        assertTrue(inboxDir.listFiles().orEmpty().isEmpty())
        inbox.dismiss()
        assertFalse(inbox.active)
    }

    @Test fun countAndSizeLimitsRefuseTheWholeShareAndLeaveNoCopies() {
        val inbox = ShareInbox(app)
        // Eleven 10-byte files break the 10-file count limit even though they are tiny.
        receive(inbox, shared(*LongArray(11) { 10L }))
        assertRefused(inbox, "分享内容过多，请减少后重试")

        receive(inbox, shared(20L * 1024 * 1024 + 1))
        assertRefused(inbox, "单文件限20MB，每次分享合计限32MB")

        // At 17 MB and 16 MB, each file fits the 20 MB limit, but together they make 33 MB, over
        // the 32 MB total.
        receive(inbox, shared(17L * 1024 * 1024, 16L * 1024 * 1024))
        assertRefused(inbox, "单文件限20MB，每次分享合计限32MB")

        receive(inbox, ArrayList(listOf(Uri.fromFile(File(app.filesDir, "x")))))
        assertRefused(inbox, "请通过系统分享文件后重试")
    }

    @Test fun filesWithinLimitsAreCopiedAndASecondShareIsRefusedWhileOneIsOpen() {
        val inbox = ShareInbox(app)
        // Exactly 20 MB is accepted, so the per-file limit is inclusive.
        receive(inbox, shared(20L * 1024 * 1024, 10L), text = "会议纪要")
        assertFalse(inbox.readFailed)
        assertNull(inbox.error)
        assertEquals(listOf(20L * 1024 * 1024, 10L), inbox.files.map { it.file.length() })
        assertEquals("会议纪要", inbox.text)

        inbox.receive(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "另一份"))
        assertEquals("已有一份分享正在处理，请处理完成后重新分享", inbox.error)
        assertEquals("会议纪要", inbox.text)

        inbox.dismiss()
        assertTrue(inboxDir.listFiles().orEmpty().isEmpty())
    }

    @Test fun theTypedNoteLeadsAndFilesAloneGetADefaultPrompt() {
        // The trimmed note comes first, then the shared text after a blank line. A blank note
        // leaves the text alone. With neither, a default prompt is used only if files came along;
        // otherwise the result is null.
        assertEquals("总结一下\n\n原文", ShareCompose.message(" 原文 ", "总结一下", hasFiles = false))
        assertEquals("原文", ShareCompose.message("原文", "  ", hasFiles = true))
        assertEquals("看看这些文件，先跟我说说它们讲了什么。", ShareCompose.message("", "", hasFiles = true))
        assertNull(ShareCompose.message(" ", "", hasFiles = false))
    }
}
