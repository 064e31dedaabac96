/*
 * Computes 2D positions for a BrainGraphModel's nodes by simulating pairwise repulsion, spring
 * pulls along weighted edges and gravity toward the canvas center. Nodes start on a spiral.
 * Velocities are damped on every pass, and a cooling heat factor shrinks the forces over time. At
 * the end the layout is rotated so its main spread lies along one axis. The returned array follows
 * node index order, in the coordinates given by canvas().
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Force-directed layout. Runs on Dispatchers.Default; cancellation is
// cooperative: each pass checks ensureActive().
object BrainForceLayout {
    /**
     * Virtual width and height for the layout; solve centers its output on (w/2, h/2).
     */
    fun canvas(portrait: Boolean): Pair<Double, Double> =
        if (portrait) Pair(540.0, 900.0) else Pair(760.0, 680.0)

    suspend fun solve(m: BrainGraphModel, portrait: Boolean): Array<Offset> = withContext(Dispatchers.Default) {
        val n = m.count
        if (n == 0) return@withContext emptyArray()
        val (w, h) = canvas(portrait)
        // The golden angle; used with a sqrt(i + 0.5) radius, it spreads the starting nodes evenly
        // on a spiral with no two at the same point.
        val phi = PI * (3.0 - sqrt(5.0))
        val px = DoubleArray(n) { i -> w / 2 + cos(i * phi) * 26.0 * sqrt(i + 0.5) }
        val py = DoubleArray(n) { i -> h / 2 + sin(i * phi) * 26.0 * sqrt(i + 0.5) }
        val vx = DoubleArray(n)
        val vy = DoubleArray(n)
        val radius = m.radius
        val degree = m.degree
        val area = w * h
        // Ideal spacing is 1.1 times the square root of the area per node, with a floor of 58; for
        // example, portrait with 100 nodes gives sqrt(4860) * 1.1 ≈ 76.7.
        val k = max(58.0, sqrt(area / n.toDouble()) * 1.1)
        val repel = 0.25 * k * k * 0.03
        // Repulsion falls off as 1/d and is skipped beyond four spacings.
        val reach = k * 4
        // Each pass is O(n²) over node pairs, so large graphs get fewer passes.
        val iterations = if (n > 400) 240 else 420
        for (pass in 1..iterations) {
            coroutineContext.ensureActive()
            // Heat cools from near 1 down to a floor of 0.015; halfway through the run it is
            // 0.5^1.6 ≈ 0.33.
            val heat = max(0.015, (1.0 - pass.toDouble() / iterations).pow(1.6))
            for (i in 0 until n) {
                for (j in i + 1 until n) {
                    var dx = px[i] - px[j]; var dy = py[i] - py[j]
                    var d2 = dx * dx + dy * dy
                    // Coincident nodes get a small nudge based on their indices, so d is never
                    // near zero in the divisions below.
                    if (d2 < 0.01) { dx = 0.1 + (i % 7 - 3) * 0.4; dy = 0.1 + (j % 5 - 2) * 0.4; d2 = dx * dx + dy * dy }
                    val d = sqrt(d2)
                    val ux = dx / d
                    val uy = dy / d
                    if (d < reach) {
                        val f = (repel / d) * heat
                        vx[i] += ux * f
                        vy[i] += uy * f
                        vx[j] -= ux * f
                        vy[j] -= uy * f
                    }
                    // Overlap moves the positions directly, not the velocities, so two radii plus
                    // a 7-unit gap are enforced even when the heat is low.
                    val minSep = radius[i] + radius[j] + 7.0
                    if (d < minSep) {
                        val push = (minSep - d) / 2
                        px[i] += ux * push
                        py[i] += uy * push
                        px[j] -= ux * push
                        py[j] -= uy * push
                    }
                }
            }
            val edgeCount = m.ea.size
            for (e in 0 until edgeCount) {
                val i = m.ea[e]; val j = m.eb[e]
                val ex = px[j] - px[i]; val ey = py[j] - py[i]
                val d = max(0.1, sqrt(ex * ex + ey * ey))
                val target = k * 0.85 + radius[i] + radius[j]
                // Rest length grows with both radii. Stiffness drops with the smaller endpoint
                // degree, and the edge weight counts for at most 2.
                val pull = (d - target) * (0.03 / sqrt(max(1, min(degree[i], degree[j])).toDouble())) * min(2.0, m.ew[e]) * heat
                // The lower-degree end moves more: a leaf i tied to a hub j (degrees 1 and 9) gets
                // jWeight 0.9 of the pull.
                val jWeight = degree[j].toDouble() / max(2, degree[i] + degree[j]).toDouble()
                vx[i] += ex / d * pull * 2.0 * jWeight; vy[i] += ey / d * pull * 2.0 * jWeight
                vx[j] -= ex / d * pull * 2.0 * (1.0 - jWeight); vy[j] -= ey / d * pull * 2.0 * (1.0 - jWeight)
            }
            var cx = 0.0; var cy = 0.0
            for (i in 0 until n) {
                // Isolated nodes get eight times the center pull so they stay near the middle.
                val g = 0.0016 * (if (degree[i] == 0) 8 else 1)
                vx[i] += (w / 2 - px[i]) * g * heat
                vy[i] += (h / 2 - py[i]) * g * heat
                vx[i] *= 0.6; vy[i] *= 0.6
                px[i] += vx[i]; py[i] += vy[i]
                cx += px[i]; cy += py[i]
            }
            // Shifting every node by the mean offset keeps the centroid fixed at the canvas center
            // after each pass.
            val ox = cx / n - w / 2; val oy = cy / n - h / 2
            for (i in 0 until n) { px[i] -= ox; py[i] -= oy }
        }
        // PCA principal-axis alignment: rotate so the main axis lies
        // horizontal (vertical in portrait).
        var mx = 0.0; var my = 0.0
        for (i in 0 until n) { mx += px[i]; my += py[i] }
        mx /= n.toDouble(); my /= n.toDouble()
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        for (i in 0 until n) {
            val dx = px[i] - mx; val dy = py[i] - my
            sxx += dx * dx; syy += dy * dy; sxy += dx * dy
        }
        // Half of atan2(2·sxy, sxx − syy) is the principal-axis angle. Subtracting it lays that
        // axis along x, and adding π/2 in portrait lays it along y.
        val theta = (if (portrait) PI / 2.0 else 0.0) - 0.5 * atan2(2.0 * sxy, sxx - syy)
        val ct = cos(theta); val st = sin(theta)
        Array(n) { i ->
            val dx = px[i] - mx; val dy = py[i] - my
            Offset((w / 2 + dx * ct - dy * st).toFloat(), (h / 2 + dx * st + dy * ct).toFloat())
        }
    }
}
