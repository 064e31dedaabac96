package vip.goldclaw.clawdesk

import android.graphics.Bitmap

/** An outgoing attachment staged in the composer, with an optional thumbnail. */
internal class PreparedAttachment(val name: String, val mime: String, val bytes: ByteArray, val thumb: Bitmap?)
