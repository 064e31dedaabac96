package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

/** The brain graph's force layout at rest: no overlaps, linked pages nearer than unlinked ones, centred, repeatable. */
class BrainForceLayoutTest {
    private val graph = BrainGraphData(
        nodes = listOf(
            BrainGraphData.Node("hub", "总览", "overview", 9),
            BrainGraphData.Node("a", "A", "person", 1),
            BrainGraphData.Node("b", "B", "project", 2),
            BrainGraphData.Node("c", "C", "topic", 1),
            BrainGraphData.Node("lone", "孤点", "event", 1),
            BrainGraphData.Node("hub", "dup", "overview", 1),
        ),
        edges = listOf(
            BrainGraphData.Edge("hub", "a", 1), BrainGraphData.Edge("hub", "b", 3),
            BrainGraphData.Edge("hub", "c", 0), BrainGraphData.Edge("a", "b", 1),
            BrainGraphData.Edge("a", "missing", 1), BrainGraphData.Edge("c", "c", 1),
        ),
    )

    @Test fun modelDropsBadEdgesAndFiltersByType() {
        val m = BrainGraphModel(graph)
        // the duplicate id keeps its first node; edges to missing ids and self-loops are dropped
        assertEquals(4, m.ea.size)
        assertEquals(3, m.degree[0])
        assertEquals(1.0, m.ew[2], 0.0)
        val only = BrainGraphModel(graph, setOf("person", "project"))
        assertEquals(listOf("a", "b"), only.ids)
        assertEquals(1, only.ea.size)
    }

    @Test fun steadyStateKeepsNodesApartCentredAndAligned() = runBlocking {
        val m = BrainGraphModel(graph)
        val p = BrainForceLayout.solve(m, portrait = true)
        assertEquals(m.count, p.size)
        fun d(i: Int, j: Int) = hypot((p[i].x - p[j].x).toDouble(), (p[i].y - p[j].y).toDouble())
        for (i in 0 until m.count) for (j in i + 1 until m.count) {
            assertTrue("nodes $i and $j overlap", d(i, j) >= m.radius[i] + m.radius[j])
        }
        // the main axis is turned vertical in portrait, horizontal in landscape
        fun spread(q: Array<androidx.compose.ui.geometry.Offset>, y: Boolean) = q.map { (if (y) it.y else it.x).toDouble() }.let { v -> v.sumOf { (it - v.average()) * (it - v.average()) } }
        assertTrue(spread(p, true) >= spread(p, false))
        val land = BrainForceLayout.solve(m, portrait = false)
        assertTrue(spread(land, false) >= spread(land, true))
        // centred on the portrait canvas
        val (w, h) = BrainForceLayout.canvas(true)
        assertEquals(w / 2, p.map { it.x.toDouble() }.average(), 1.0)
        assertEquals(h / 2, p.map { it.y.toDouble() }.average(), 1.0)
        // the same graph lays out the same way every time
        val again = BrainForceLayout.solve(m, portrait = true)
        assertArrayEquals(p.map { it.x }.toFloatArray(), again.map { it.x }.toFloatArray(), 0f)
    }
}
