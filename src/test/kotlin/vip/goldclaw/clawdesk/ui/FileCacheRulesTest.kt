package vip.goldclaw.clawdesk.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Local file rules: the cached size shown before opening, and how a picture is named in the gallery. */
@RunWith(RobolectricTestRunner::class)
class FileCacheRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Stands in for the system media store: keeps the inserted rows and which were published. */
    class FakeMediaStore : ContentProvider() {
        val rows = mutableListOf<ContentValues>()
        val published = mutableListOf<Long>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows.add(ContentValues(values))
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            if (values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) published.add(ContentUris.parseId(uri))
            return 1
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    @Test fun cachedSizeIsNullUntilANonEmptyCopyExists() = runBlocking {
        assertNull(cachedFileSize(context, "report.pdf", "f1"))
        val target = cacheTarget(context, "report.pdf", "f1")
        target.writeBytes(ByteArray(0))
        assertNull(cachedFileSize(context, "report.pdf", "f1"))
        target.writeBytes(ByteArray(1234))
        assertEquals(1234L, cachedFileSize(context, "report.pdf", "f1"))
        // a slash in the name never leaves the cache folder
        assertEquals(File(context.cacheDir, "chat"), cacheTarget(context, "a/b.png", "x/y").parentFile)
    }

    @Test fun gallerySaveRejectsEmptyFilesAndNamesByExtension() {
        val store = Robolectric.buildContentProvider(FakeMediaStore::class.java).create(MediaStore.AUTHORITY).get()
        // the row's bytes land in these streams (the first two rows get ids 1 and 2)
        val written = List(2) { ByteArrayOutputStream() }
        written.forEachIndexed { i, out -> shadowOf(context.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1L), out) }
        val empty = File(context.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }
        assertFalse(GallerySave.saveImageFile(context, empty, "empty.png"))
        assertTrue(store.rows.isEmpty())
        val png = File(context.cacheDir, "shot.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(GallerySave.saveImageFile(context, png, "Shot.PNG"))
        assertTrue(GallerySave.saveImageFile(context, png, "notes.txt"))
        assertEquals(listOf("Shot.PNG", "notes.txt"), store.rows.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // the type follows the extension; anything that is not an image type is saved as JPEG
        assertEquals(listOf("image/png", "image/jpeg"), store.rows.map { it.getAsString(MediaStore.MediaColumns.MIME_TYPE) })
        assertEquals("Pictures/钳多多", store.rows[0].getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // rows are staged hidden, then shown once the bytes are in
        assertEquals(1, store.rows[0].getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(listOf(1L, 2L), store.published)
        assertArrayEquals(png.readBytes(), written[0].toByteArray())
    }
}
