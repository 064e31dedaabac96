package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import java.io.File

/** Read a text file as UTF-8, capped at 204800 bytes; [truncated] records whether the cap was hit. */
internal fun readTextBody(f: File, truncated: MutableState<Boolean>): Result<String> = runCatching {
    val bytes = f.readBytes()
    truncated.value = bytes.size > 204800
    // The cut can fall inside a multi-byte UTF-8 character; decoding turns that partial character
    // into a replacement character.
    String(bytes.copyOf(minOf(bytes.size, 204800)), Charsets.UTF_8)
}
