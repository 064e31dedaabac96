/*
 * Loads second-brain data from the server through Api.request and turns the JSON into app models.
 * graph() builds node and edge lists for the knowledge graph. overview() builds the page list and
 * enabled flag, plus a status line. Both read text fields through s, so missing or null fields
 * become empty strings rather than failing.
 */
package vip.goldclaw.clawdesk.ui

import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

// 第二大脑的只读数据源：页面列表 + 图谱节点与边。
object BrainGraphApi {

    fun graph(): BrainGraphData {
        val json = Api.request("GET", "/api/second-brain/graph")
        val rawNodes = json.optJSONArray("nodes") ?: JSONArray()
        val edgesArr = json.optJSONArray("edges") ?: JSONArray()

        // Entries that are not objects are skipped, and nodes with an empty page_id are dropped
        // after parsing.
        val nodes = (0 until rawNodes.length()).mapNotNull { i ->
            rawNodes.optJSONObject(i)?.let {
                BrainGraphData.Node(s(it, "page_id"), s(it, "title"), s(it, "page_type"), it.optInt("source_count"))
            }
        }.filter { it.pageId.isNotEmpty() }

        val edges = (0 until edgesArr.length()).mapNotNull { i ->
            edgesArr.optJSONObject(i)?.let {
                // A missing weight defaults to 1, and edges are kept as parsed.
                BrainGraphData.Edge(s(it, "from"), s(it, "to"), it.optInt("weight", 1))
            }
        }
        return BrainGraphData(nodes, edges)
    }

    // 第二大脑开关 + 页面列表 + 状态文案。
    fun overview(): Pair<Api.BrainOverview, String> {
        val json = Api.request("GET", "/api/second-brain")
        val rawPages = json.optJSONArray("pages") ?: JSONArray()
        val enabled = json.optBoolean("enabled", false)
        val pages = (0 until rawPages.length()).mapNotNull { i ->
            rawPages.optJSONObject(i)?.let {
                Api.BrainPage(
                    s(it, "page_id"),
                    s(it, "page_type"),
                    s(it, "title").ifEmpty { "未命名" },
                    s(it, "summary"),
                    it.optInt("source_count"),
                    s(it, "updated_at")
                )
            }
        }
        // A missing, null or empty paused_reason is stored as null, not as an empty string.
        val overview = Api.BrainOverview(enabled, pages, s(json, "paused_reason").ifEmpty { null })

        val rawUpdated = s(json, "last_updated_at")
        // Disabled takes precedence, so a disabled brain never shows a compile time even when
        // last_updated_at is present.
        val status = when {
            !enabled -> "第二大脑尚未开通"
            rawUpdated.isEmpty() -> "尚未编译"
            else -> "最近编译 " + shortTime(pgToIso(rawUpdated))
        }
        return overview to status
    }

    // A missing key or JSON null reads as "".
    private fun s(o: JSONObject, key: String): String = if (o.isNull(key)) "" else o.optString(key)

    // PG 时间戳形如 "yyyy-MM-dd HH:mm:ss.ffffff+08"（空格分隔 + 两位偏移），
    // 标准化为 ISO-8601（T 分隔 + "+08:00" 形式的偏移）后交给 shortTime。
    private fun pgToIso(raw: String): String {
        // Only the first space becomes T, so any later spaces are left untouched.
        val s = raw.trim().replaceFirst(' ', 'T')
        // A trailing "+08" becomes "+08:00". An offset already written as "+08:00" ends in ":00"
        // with no sign before it, so it does not match and is left as is.
        return s.replace(Regex("[+-]\\d{2}$")) { it.value + ":00" }
    }
}
