/*
 * Runs a streamed text reveal for one reply id at a time by wrapping a StreamReveal engine and
 * copying its progress into Compose state. start swaps in a fresh engine. update, noteMark and
 * finish feed it only while that id is revealing. tick advances it each frame, and sync copies the
 * cursor back and clears revealing once the engine is done. shown turns this state into the
 * visible prefix.
 */
package vip.goldclaw.clawdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import vip.goldclaw.clawdesk.ui.StreamReveal

/**
 * The default clock reads monotonic nanoseconds and converts them to fractional milliseconds. The
 * engine receives those timestamps.
 */
class ReplyReveal(private val clock: () -> Double = { System.nanoTime() / 1_000_000.0 }) {
    private var engine = StreamReveal()

    var replyId: String? by mutableStateOf(null)
        private set
    var cursor by mutableIntStateOf(0)
        private set
    var running by mutableStateOf(false)
        private set
    var revealing by mutableStateOf(false)
        private set

    var enabled: Boolean = true

    val target: String get() = engine.target

    fun start(id: String) {
        engine = StreamReveal()
        replyId = id
        cursor = 0
        running = false
        revealing = true
    }

    // Returns true when the new target made the reveal reset or restart.
    fun update(id: String, full: String, reset: Boolean): Boolean {
        var rolledBack = false
        if (id == replyId && revealing) {
            val change = engine.setTarget(full, clock(), reset)
            // When reveal is disabled, the text jumps straight to its limit, so there is no
            // gradual animation.
            if (!enabled) engine.snapToLimit()
            sync()
            rolledBack = change == StreamReveal.Change.Reset ||
                change == StreamReveal.Change.Restart
        }
        return rolledBack
    }

    fun noteMark(id: String, offset: Int) {
        if (id == replyId && revealing) {
            engine.noteMark(offset, clock())
            sync()
        }
    }

    fun finish(id: String, s: String?) {
        if (id == replyId && revealing) {
            engine.finish(s, clock())
            if (!enabled) engine.stop()
            sync()
        }
    }

    fun snap() {
        if (!revealing) return
        engine.snapToLimit()
        sync()
    }

    fun end() {
        engine.stop()
        cursor = engine.cursor
        running = false
        revealing = false
        replyId = null
    }

    fun tick(frameMs: Double) {
        if (!revealing) {
            running = false
            return
        }
        engine.tick(frameMs)
        sync()
    }

    fun shown(m: ChatMsg): String? {
        if (!enabled || !revealing || m.id != replyId) return null
        val t = engine.target
        if (m.text != t) return null
        // Clamping keeps substring in range. For example, a cursor of 12 over a 10-character
        // target shows all 10 characters.
        val end = cursor.coerceIn(0, t.length)
        return t.substring(0, end)
    }

    fun isRevealing(id: String): Boolean = revealing && id == replyId

    suspend fun awaitDone(timeoutMs: Long) {
        // The method returns at once unless the engine is finishing. Otherwise it suspends until
        // revealing turns false, and gives up silently after timeoutMs.
        if (!revealing || !engine.finishing) return
        withTimeoutOrNull(timeoutMs) {
            snapshotFlow { revealing }.first { !it }
        }
    }

    private fun sync() {
        cursor = engine.cursor
        // The state counts as running while the engine still needs frames or moved on the last
        // step.
        running = !engine.done && (engine.needsFrames || engine.lastAdvance > 0)
        if (engine.done) revealing = false
    }
}
