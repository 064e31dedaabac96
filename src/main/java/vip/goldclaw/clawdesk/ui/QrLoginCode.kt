/*
 * Turns scanned QR text into an id and code pair. It accepts only a URL whose path ends in
 * /qr-login, with query v=1 and well-formed id and c values, and returns null for anything else.
 */
package vip.goldclaw.clawdesk.ui

import java.net.URI
import java.net.URLDecoder

internal object QrLoginCode {
  private val idRe = Regex("^[0-9a-f]{32}$")
  private val codeRe = Regex("^[A-Za-z0-9_-]{16,64}$")

  fun parse(text: String): Pair<String, String>? {
    val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
    if (uri.path?.endsWith("/qr-login") != true) return null
    val params = uri.rawQuery?.split("&")?.mapNotNull { part ->
      val idx = part.indexOf('=')
      // Parts without '=' or with an empty name are dropped, and when a key repeats, only its
      // first occurrence is used.
      if (idx <= 0) null else {
        part.substring(0, idx) to URLDecoder.decode(part.substring(idx + 1), "UTF-8")
      }
    } ?: return null
    val id = params.firstOrNull { it.first == "id" }?.second ?: return null
    val code = params.firstOrNull { it.first == "c" }?.second ?: return null
    val version = params.firstOrNull { it.first == "v" }?.second
    if (version != "1") return null
    if (!idRe.matches(id) || !codeRe.matches(code)) return null
    return id to code
  }
}
