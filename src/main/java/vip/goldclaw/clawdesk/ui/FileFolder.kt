/*
 * Maps a file name plus an optional category string to one of eleven folder kinds, each carrying
 * the title, tint and icon the UI shows for it. classify reads only the lowercased text after the
 * last dot, so the extension decides first, and the category string is consulted only when the
 * extension is not one of the listed ones.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 文件"文件夹"：全部文件 + 按类型分类。先按扩展名归类，认不出再看 category，
 * 仍认不出就落「其他」。
 *
 * 注意 .ts 一律归为文本。
 */
internal enum class FileFolder(val title: String, val tint: Color, val icon: ImageVector, val isMedia: Boolean = false) {
  /**
   * classify never returns ALL; it is the only entry that no file is sorted into.
   */
  ALL("全部文件", Color(0xFF6B8CB8), Icons.Filled.Inbox),
  /**
   * isMedia is true only for IMAGE and VIDEO; every other entry keeps the false default.
   */
  IMAGE("图片", Color(0xFF33A887), Icons.Filled.Image, isMedia = true),
  VIDEO("视频", Color(0xFF8C66D9), Icons.Filled.Movie, isMedia = true),
  WORD("Word 文档", Color(0xFF3D7ADE), Icons.Filled.Description),
  PPT("演示文稿", Color(0xFFE6613D), Icons.Filled.Slideshow),
  EXCEL("表格", Color(0xFF29995C), Icons.Filled.TableChart),
  PDF("PDF", Color(0xFFDB3D3D), Icons.Filled.PictureAsPdf),
  AUDIO("音频", Color(0xFFED8C33), Icons.Filled.GraphicEq),
  TEXT("文本与代码", Color(0xFF808C9E), Icons.Filled.Article),
  ARCHIVE("压缩包", Color(0xFFB8944D), Icons.Filled.Archive),
  OTHER("其他", Color(0xFF9499A3), Icons.Filled.InsertDriveFile),
  ;

  companion object {
    /**
     * With no dot the extension is empty, so for example "README" falls through to the category,
     * and with a null category it becomes OTHER. A known extension outranks the category: "a.png"
     * with category "video" gives IMAGE, and "x.tar.gz" gives ARCHIVE through "gz".
     */
    fun classify(name: String, category: String?): FileFolder = when (name.substringAfterLast('.', "").lowercase()) {
      "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif", "tif", "tiff", "svg" -> IMAGE
      "mp4", "webm", "mov", "m4v", "mkv", "avi", "wmv", "flv", "3gp" -> VIDEO
      "mp3", "m4a", "wav", "flac", "aac", "ogg", "opus", "silk", "amr", "caf" -> AUDIO
      "doc", "docx", "wps", "odt", "pages", "rtf" -> WORD
      "ppt", "pptx", "odp", "key" -> PPT
      "xls", "xlsx", "ods", "csv", "numbers", "et" -> EXCEL
      "pdf" -> PDF
      "zip", "tar", "gz", "tgz", "7z", "rar", "bz2", "xz" -> ARCHIVE
      "txt", "md", "markdown", "log", "srt", "json", "yaml", "yml", "xml", "html", "htm", "css", "ts",
      "py", "js", "java", "go", "rs", "sh", "sql", "toml", "ini" -> TEXT
      else -> when (category) {
        "image" -> IMAGE
        "video" -> VIDEO
        "audio" -> AUDIO
        "document" -> WORD
        "spreadsheet" -> EXCEL
        "data", "code" -> TEXT
        "archive" -> ARCHIVE
        else -> OTHER
      }
    }
  }
}
