/*
 * Holds per-node animation state for a graph view, plus a camera that glides between framings.
 * start records where the previous layout's nodes currently sit, turns removed ones into ghosts,
 * and gives each new node a start point and delay. base, pop, appear, labelAppear and edgeProgress
 * then read those arrays with a frame time and return positions or 0-to-1 factors. The camera
 * moves through glide and camera, fit derives a framing from points and viewSize, and setCamera
 * jumps without animation. start must run before the per-node readers, since it sizes their
 * arrays.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal class BrainGraphMotion {
    var from = arrayOf<Offset>()
    var to = arrayOf<Offset>()
    var t0 = 0.0
    var entranceEnd = 0.0
    var delay: DoubleArray = DoubleArray(0)
    var fresh: BooleanArray = BooleanArray(0)
    val ghosts = ArrayList<Ghost>()
    var emph: DoubleArray = DoubleArray(0)
    var grow: DoubleArray = DoubleArray(0)
    var pulseT0 = 0.0
    var pulseI = -1
    var settled = false
    var lastFrame = 0.0
    var userAdjusted = false

    var cam = BrainCam(1f, Offset.Zero)
    private var camT0 = 0.0
    private var camFrom: BrainCam = cam
    private var camTo: BrainCam? = null
    val cameraMoving: Boolean get() = camTo != null
    var viewSize = Size.Zero

    class Ghost(val p: Offset, val r: Double, val type: String, val t0: Double)

    fun fit(pts: Array<Offset>, bottomInset: Float = 0f): BrainCam? {
        /**
         * Returns null when there are no points or before the view has a size.
         */
        if (pts.isEmpty() || viewSize.width <= 0f || viewSize.height <= 0f) return null
        var minx = Float.POSITIVE_INFINITY; var miny = Float.POSITIVE_INFINITY
        var maxx = Float.NEGATIVE_INFINITY; var maxy = Float.NEGATIVE_INFINITY
        for (p in pts) {
            minx = min(minx, p.x); maxx = max(maxx, p.x)
            miny = min(miny, p.y); maxy = max(maxy, p.y)
        }
        val pad = 64f
        val topReserve = 36f
        val oneLineSubtitleReserve = 16f
        val usableH = viewSize.height - bottomInset
        val fx = (viewSize.width - pad * 2) / max(1f, maxx - minx)
        val fy = (usableH - topReserve * 2 - oneLineSubtitleReserve) / max(1f, maxy - miny)
        /**
         * Example: a 1000-wide view and a 436-unit span give 872 / 436 = 2, which is clamped to
         * 1.6.
         */
        val s = min(fx, fy).coerceIn(0.3f, 1.6f)
        return BrainCam(s, Offset(viewSize.width / 2 - s * (minx + maxx) / 2, usableH / 2 - s * (miny + maxy) / 2))
    }

    private fun center(l: Offset, cam: BrainCam) = Offset((l.x - cam.offset.x) / cam.scale, (l.y - cam.offset.y) / cam.scale)

    fun camera(d: Double): BrainCam {
        val c = camTo ?: return cam
        val t = d - camT0
        // After 1.5 seconds the glide snaps to its target and ends.
        if (t > 1.5) { cam = c; camTo = null; return c }
        val k = BrainSpring.value(t, 0.6, 0.88).toFloat()
        // Scale is blended geometrically, so each step of zoom looks even whether zooming in or
        // out.
        val s = camFrom.scale * (c.scale / camFrom.scale).pow(k)
        val cc0 = Offset(viewSize.width / 2f, viewSize.height / 2f)
        val u0 = center(cc0, camFrom)
        val u1 = center(cc0, c)
        // World point under the viewport center, interpolated between both cameras
        val u = Offset(u0.x + (u1.x - u0.x) * k, u0.y + (u1.y - u0.y) * k)
        cam = BrainCam(s, Offset(cc0.x - u.x * s, cc0.y - u.y * s))
        return cam
    }

    fun glide(target: BrainCam, now: Double) {
        // Starting from the current blended camera lets a new glide interrupt a running one
        // without a jump.
        camFrom = camera(now); camTo = target; camT0 = now
    }

    fun setCamera(c: BrainCam) { cam = c; camTo = null }

    fun base(i: Int, d: Double): Offset {
        val k = BrainSpring.value(d - t0 - delay[i], 0.85, 0.8).toFloat()
        return Offset(from[i].x + (to[i].x - from[i].x) * k, from[i].y + (to[i].y - from[i].y) * k)
    }

    /**
     * Only fresh nodes animate in; nodes carried over from the previous layout report full size
     * and opacity.
     */
    fun pop(i: Int, d: Double): Double =
        if (fresh[i]) max(0.0, BrainSpring.value(d - t0 - delay[i] - 0.03, 0.55, 0.58)) else 1.0

    fun appear(i: Int, d: Double): Double =
        if (fresh[i]) ((d - t0 - delay[i]) / 0.24).coerceIn(0.0, 1.0) else 1.0

    fun labelAppear(i: Int, d: Double): Double =
        if (fresh[i]) BrainSpring.easeOut((d - t0 - delay[i] - 0.3) / 0.4) else 1.0

    fun edgeProgress(a: Int, b: Int, d: Double): Double {
        if (!fresh[a] && !fresh[b]) return 1.0
        // An edge starts drawing 0.16 s after the later of its two endpoints begins, and it takes
        // 0.55 s.
        return BrainSpring.easeOut((d - t0 - max(delay[a], delay[b]) - 0.16) / 0.55)
    }

    fun start(m: BrainGraphModel, final: Array<Offset>, previous: BrainGraphModel?, t0: Double, bloom: Boolean) {
        val old = HashMap<String, Offset>()
        ghosts.clear()
        // Old positions are sampled from the running animation, so the size check makes sure the
        // motion arrays still match the previous model.
        if (previous != null && previous.count == this.to.size) {
            for (i in 0 until previous.count) old[previous.ids[i]] = base(i, t0)
            val newIds = m.ids.toHashSet()
            for (i in 0 until previous.count)
                if (previous.ids[i] !in newIds)
                    ghosts.add(Ghost(base(i, t0), previous.radius[i], previous.types[i], t0))
        }
        // The hub is the highest-degree node, or index 0 when the model is empty.
        val hub = (m.count.takeIf { it > 0 }?.let { (0 until it).maxByOrNull { m.degree[it] } }) ?: 0
        // Breadth-first distance from the hub; unreachable nodes stay -1
        val tiers = IntArray(m.count) { -1 }
        if (m.count > 0) {
            tiers[hub] = 0
            val queue = ArrayDeque<Int>(); queue.add(hub)
            while (queue.isNotEmpty()) {
                val u = queue.removeFirst()
                for (v in m.neighbors[u]) if (tiers[v] < 0) { tiers[v] = tiers[u] + 1; queue.add(v) }
            }
        }
        val maxTier = tiers.maxOrNull() ?: 0
        from = Array(m.count) { Offset.Zero }
        delay = DoubleArray(m.count)
        fresh = BooleanArray(m.count)
        for (i in 0 until m.count) {
            val prior = old[m.ids[i]]
            if (prior != null) { from[i] = prior; delay[i] = 0.0; fresh[i] = false }
            else {
                // Nodes unreachable from the hub fall into one of three tiers past the farthest
                // one.
                val tier = if (tiers[i] >= 0) tiers[i] else (maxTier + 1 + i % 3)
                // Without bloom, new nodes start at their final spot and only pop in.
                from[i] = if (bloom) final[hub] else final[i]
                // Example with bloom: tier 3 and index 10 give 0.42 + 0.06 = 0.48 s. Without bloom
                // the stagger is at most 0.12 s.
                delay[i] = if (bloom) min(0.9, tier * 0.140 + (i % 7) * 0.020) else (i % 9) * 0.015
                fresh[i] = true
            }
        }
        this.to = final
        this.t0 = t0
        // Allows 1.6 s after the last node's delay for the entrance to finish.
        entranceEnd = t0 + (delay.maxOrNull() ?: 0.0) + 1.6
        emph = DoubleArray(m.count) { 1.0 }
        grow = DoubleArray(m.count) { 1.0 }
        pulseI = -1
        settled = false
    }
}
