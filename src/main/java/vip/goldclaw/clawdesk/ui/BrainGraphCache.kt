/*
 * Caches one owner's graph, layouts and bloomed sources for the session; calling claim with a
 * different owner clears all of them.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.geometry.Offset

// 知识图谱的会话缓存：图谱全集、各布局与「绽放」记录都缓存，owner 变了就整个作废。
internal object BrainGraphCache {
    private var owner: String? = null
    var graph: BrainGraphData? = null
    val layouts = HashMap<String, Array<Offset>>()
    // 已经「绽放」过的知识源
    val bloomed = HashSet<String>()
    // owner 变化时清空全部缓存
    fun claim(o: String) {
        if (o != owner) {
            owner = o; graph = null; layouts.clear(); bloomed.clear()
        }
    }
}
