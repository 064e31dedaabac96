/*
 * Fetches the remote file list for an area and turns any failure into an empty list.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/**
 * 当前工作区档案：发出去的拉产出，其余拉收件箱。失败返回空。
 */
fun loadFiles(area: String): List<Api.RemoteFile> =
    try {
        if (area == "outbound") Api.outputs() else Api.inboundFiles()
    } catch (_: Throwable) {
        // A caller cannot tell a failed fetch from an area with no files.
        emptyList()
    }
