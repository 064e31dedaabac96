/*
 * Immutable value types that BrainGraphApi.graph fills from parsed JSON; every node it builds has
 * a non-empty pageId.
 */
package vip.goldclaw.clawdesk.ui

// 第二大脑图谱的纯数据模型：源自只读图谱端点 GET /api/second-brain/graph。
data class BrainGraphData(
    val nodes: List<Node>,
    val edges: List<Edge>
) {
    data class Node(
        val pageId: String,
        val title: String,
        val pageType: String,
        val sourceCount: Int
    )

    data class Edge(val from: String, val to: String, val weight: Int)
}
