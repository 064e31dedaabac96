/*
 * Models a file referenced by a message, derives its download path, and classifies images by MIME
 * type or file extension.
 */
package vip.goldclaw.clawdesk

import java.net.URLEncoder

/** Attachment 在一条消息里的引用。fileId / downloadPath 取其一。 */
data class MsgAttachment(val name: String, val fileId: String?, val downloadPath: String?, val isImage: Boolean) {
  // 图片或普通文件的远端路径：优先 downloadPath，否则由 fileId 拼出。
  val remotePath: String? get() =
    downloadPath ?: fileId?.let { "/api/files/" + URLEncoder.encode(it, "UTF-8").replace("+", "%20") + "/download" }
  companion object {
    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "webp", "gif", "heic", "heif", "bmp")
    /**
     * Either test is enough; a name with no dot gives an empty extension, which never matches.
     */
    fun isImage(name: String, mime: String?): Boolean =
      (mime ?: "").startsWith("image/") || name.substringAfterLast('.', "").lowercase() in IMAGE_EXT
  }
}
