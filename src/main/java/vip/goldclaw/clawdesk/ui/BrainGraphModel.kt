/*
 * Builds an index-based snapshot of a graph for drawing. Nodes are optionally kept by page type
 * and each gets a position in parallel lists. Edges become parallel endpoint and weight arrays
 * keyed by those positions. Degree, neighbor sets, a radius per node, landmark nodes and a hub
 * threshold are all derived once in the constructor from that same index.
 */
package vip.goldclaw.clawdesk.ui

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class BrainGraphModel(
    graph: BrainGraphData,
    only: Set<String> = emptySet(),
) {
    val ids: List<String>
    val titles: List<String>
    val types: List<String>
    val sources: IntArray
    val ea: IntArray
    val eb: IntArray
    val ew: DoubleArray
    val degree: IntArray
    val neighbors: Array<Set<Int>>
    val radius: DoubleArray
    val landmarks: Set<Int>
    val count: Int get() = ids.size

    val hubDegree: Double

    init {
        val nodes = if (only.isEmpty()) graph.nodes
        else graph.nodes.filter { it.pageType in only }

        ids = nodes.map { it.pageId }
        titles = nodes.map { it.title.ifEmpty { it.pageId } }
        types = nodes.map { it.pageType }
        sources = IntArray(nodes.size) { nodes[it].sourceCount }

        val index = HashMap<String, Int>()
        // When an id repeats, edges resolve to its first position.
        ids.forEachIndexed { i, id -> if (id !in index) index[id] = i }

        val ea = ArrayList<Int>()
        val eb = ArrayList<Int>()
        val ew = ArrayList<Double>()
        val degree = IntArray(nodes.size)
        val neighborSets = Array(nodes.size) { HashSet<Int>() }
        for (edge in graph.edges) {
            val a = index[edge.from] ?: continue
            val b = index[edge.to] ?: continue
            // Edges with an unknown endpoint, or joining a node to itself, are dropped; parallel
            // edges each add to degree but appear once in the neighbor sets.
            if (a == b) continue
            ea.add(a); eb.add(b); ew.add(max(1, edge.weight).toDouble())
            degree[a]++; degree[b]++
            neighborSets[a].add(b); neighborSets[b].add(a)
        }
        this.ea = ea.toIntArray()
        this.eb = eb.toIntArray()
        this.ew = ew.toDoubleArray()
        this.degree = degree
        this.neighbors = Array(nodes.size) { neighborSets[it] }

        // Example: degree 4 and 4 sources give 4.5 + 4.2 + 1.0 = 9.7.
        radius = DoubleArray(nodes.size) { i ->
            4.5 + min(9.0, sqrt(degree[i].toDouble()) * 2.1) +
                min(3.0, sqrt(max(1, nodes[i].sourceCount).toDouble()) * 0.5)
        }

        // At most twelve connected nodes are kept, with ties in degree broken by page id so the
        // set is stable.
        landmarks = nodes.indices
            .filter { degree[it] > 0 }
            .sortedWith(compareByDescending<Int> { degree[it] }.thenBy { nodes[it].pageId })
            .take(12)
            .toSet()

        // Example: 100 nodes give 25; below 48 nodes the floor of 12 applies.
        hubDegree = max(12.0, nodes.size * 0.25).toDouble()
    }
}
