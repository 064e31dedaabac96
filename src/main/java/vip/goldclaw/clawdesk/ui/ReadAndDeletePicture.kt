package vip.goldclaw.clawdesk.ui

import java.io.File

/** Reads a picture file's bytes, then deletes the file. */
private fun readAndDeletePicture(file: File): ByteArray {
    val bytes = file.readBytes()
    // Runs only after a successful read; if the read throws, the file is kept.
    file.delete()
    return bytes
}
