/*
 * Writes images into the shared gallery. On API 29+ each save inserts a hidden row under
 * Pictures/FOLDER, streams the bytes into it, then publish either reveals the row or deletes it.
 * Older APIs go through the deprecated insertImage calls. rememberGallerySaver wraps saveImageFile
 * for Compose: it asks for the storage permission when needsPermission is true, runs the save on
 * the IO dispatcher and reports a Boolean through onResult.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileInputStream
import java.util.Locale
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gallery export:
 *
 * - **Android 10+** uses MediaStore: inserting under `Pictures/[FOLDER]` from
 *   our own app needs no storage permission, and the image lands in the system gallery.
 * - **Android 9 and below** use the legacy `insertImage` and therefore need
 *   `WRITE_EXTERNAL_STORAGE`; [needsPermission] reports whether it is still missing.
 */
object GallerySave {
    private const val FOLDER = "钳多多"

    /** True only on API < 29 when WRITE_EXTERNAL_STORAGE hasn't been granted yet. */
    fun needsPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    /** Save a Bitmap to the gallery under Pictures/钳多多. */
    fun saveBitmap(ctx: Context, bmp: Bitmap, displayName: String, description: String): Boolean {
        val resolver = ctx.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null URI from insert means no row was created, so there is nothing to clean up.
            val uri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                pendingValues(displayName, "image/png"),
            ) ?: return false
            // PNG is lossless, so the quality value of 100 has no effect. A missing stream or a
            // thrown exception gives false, and publish then deletes the row.
            val ok = runCatching {
                resolver.openOutputStream(uri)?.use { out ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                } ?: false
            }.getOrDefault(false)
            return publish(ctx, uri, ok)
        }
        // Before API 29 no row is staged: insertImage returns a URI string, or null on failure.
        @Suppress("DEPRECATION")
        return MediaStore.Images.Media.insertImage(resolver, bmp, displayName, description) != null
    }

    /** Save an image file to the gallery under Pictures/钳多多. */
    fun saveImageFile(ctx: Context, file: File, displayName: String): Boolean {
        // A missing or empty file is rejected before MediaStore is touched, so no empty gallery
        // entry is created.
        if (!file.exists() || file.length() == 0L) return false
        val resolver = ctx.contentResolver
        // The MIME type comes from the display name's extension. "photo.PNG" gives "png" and
        // "image/png". A name with no dot, an unknown extension or a non-image type falls back to
        // "image/jpeg".
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                pendingValues(displayName, mime),
            ) ?: return false
            val ok = runCatching {
                // use closes both streams even when copyTo throws.
                resolver.openOutputStream(uri)?.use { out -> FileInputStream(file).use { it.copyTo(out) }; true } ?: false
            }.getOrDefault(false)
            return publish(ctx, uri, ok)
        }
        // This insertImage overload reads the file by path and can throw FileNotFoundException, so
        // the call is wrapped and any failure turns into false.
        @Suppress("DEPRECATION")
        return runCatching {
            MediaStore.Images.Media.insertImage(resolver, file.path, displayName, null) != null
        }.getOrDefault(false)
    }

    private fun pendingValues(displayName: String, mime: String) = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH and IS_PENDING exist only from API 29. IS_PENDING=1 keeps the row
            // hidden from other apps until publish clears it.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$FOLDER")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }

    /** Finalize a staged MediaStore insert: clear IS_PENDING on success, drop it on failure. */
    private fun publish(ctx: Context, uri: Uri, ok: Boolean): Boolean {
        val resolver: ContentResolver = ctx.contentResolver
        if (!ok) {
            // Deleting the row keeps a half-written image out of the gallery.
            resolver.delete(uri, null, null)
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Setting IS_PENDING back to 0 makes the finished image visible.
            val v = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, v, null, null)
        }
        return true
    }
}

/**
 * Returns a function that saves an image file to the device gallery. When
 * `GallerySave.needsPermission` says so, WRITE_EXTERNAL_STORAGE is requested first and a denial
 * reports failure. `onResult(true)` = saved.
 */
@Composable
fun rememberGallerySaver(onResult: (Boolean) -> Unit): (File, String) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The saver lambda and the permission callback are created once, so they read onResult through
    // this state to reach the latest callback.
    val currentOnResult = rememberUpdatedState(onResult)
    // This single slot holds the request while the permission dialog is open. A second call before
    // the result arrives overwrites it.
    val pending = remember { arrayOfNulls<Pair<File, String>>(1) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val req = pending[0]
        // The slot is cleared first, so a later grant can't replay an old request.
        pending[0] = null
        if (granted && req != null) {
            runGallerySave(scope, currentOnResult, context, req.first, req.second)
        } else {
            // A denial, or a result with no pending request, is reported as a failed save.
            currentOnResult.value(false)
        }
    }
    // remember has no keys, so callers get the same function on every recomposition. It captures
    // the first context, scope and launcher.
    return remember {
        { file, displayName ->
            if (GallerySave.needsPermission(context)) {
                pending[0] = file to displayName
                permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                runGallerySave(scope, currentOnResult, context, file, displayName)
            }
        }
    }
}

private fun runGallerySave(
    scope: CoroutineScope,
    onResult: State<(Boolean) -> Unit>,
    context: Context,
    file: File,
    displayName: String,
) {
    scope.launch {
        // The file copy and MediaStore writes run on IO. The result comes back on the scope's own
        // dispatcher.
        val saved = withContext(Dispatchers.IO) {
            GallerySave.saveImageFile(context, file, displayName)
        }
        onResult.value(saved)
    }
}
