package vip.goldclaw.clawdesk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Keeps the screen on while real-time audio is active — a live phone call,
 * or Live2D voice playback.
 *
 * The activity registers via [attach] so FLAG_KEEP_SCREEN_ON can be set on its window;
 * [resync] re-asserts the cached state on the attached window.
 */
object KeepAwake {
    private const val TAG = "KeepAwake"

    /** Hold the screen on while a live phone call is active. */
    @Volatile var inCall = false
        set(active) {
            if (field == active) return
            field = active; apply()
        }

    /** Hold the screen on while Live2D voice audio is playing. */
    @Volatile var voicePlaying = false
        set(active) {
            if (field == active) return
            field = active; apply()
        }

    private var applied = false
    /**
     * Weak so this singleton never keeps a finished activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null
    private val main = Handler(Looper.getMainLooper())

    /** Register the activity so the flag can be added/cleared on its window. */
    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
        resync()
    }

    /** Re-assert the cached desired state on the attached activity. */
    fun resync() { applied = false; apply() }

    private fun apply() {
        // Window flags may only be changed on the main thread, and the setters can run on any
        // thread, so hop there first.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { apply() }; return }
        val desired = inCall || voicePlaying
        val act = activityRef?.get()
        // With no live activity the desired state stays cached until attach or resync applies it.
        if (act == null || act.isFinishing || act.isDestroyed) {
            Log.d(TAG, "inCall=$inCall playing=$voicePlaying on=$desired (no activity)")
            return
        }
        // applied is the flag last written; resync clears it so a newly attached window gets the
        // flag even when desired is unchanged.
        if (desired == applied) return
        val win = act.window ?: return
        if (desired) win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applied = desired
        Log.d(TAG, "inCall=$inCall playing=$voicePlaying on=$desired")
    }
}
