package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/**
 * One section of the file list: a header [title] above a batch of [files],
 * identified by [key].
 */
data class FileSection(
    val key: String,
    val title: String,
    val files: List<Api.RemoteFile>,
)
