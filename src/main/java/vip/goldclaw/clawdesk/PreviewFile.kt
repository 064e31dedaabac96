package vip.goldclaw.clawdesk

/** A file the agent generated. */
internal data class PreviewFile(
    val name: String,
    val path: String,
    /** Mime hint, may be null. */
    val mime: String?,
    /** Optional preview artifact path. */
    val previewPath: String? = null,
)
