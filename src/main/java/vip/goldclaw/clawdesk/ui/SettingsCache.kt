/*
 * Measures and empties a fixed set of subdirectories under the app cache directory: size adds up
 * the byte length of every file beneath them, and clear deletes their contents.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import java.io.File

/** Local cache directories that can be measured and cleared. */
object SettingsCache {
    private val dirs = listOf("chat", "chat-sent", "mail", "thumbs", "downloads", "preview", "camera")

    private fun roots(context: Context) = dirs.map { File(context.cacheDir, it) }

    fun size(context: Context): Long = roots(context).sumOf { root ->
        root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    fun clear(context: Context) {
        // Only the children are deleted, so the subdirectories themselves remain; a missing
        // directory gives null from listFiles and is skipped.
        roots(context).forEach { root ->
            root.listFiles()?.forEach { file -> file.deleteRecursively() }
        }
    }
}
