/*
 * Keeps a microphone recording alive as a foreground service with an ongoing notification and a
 * partial wake lock. Callers use the companion without binding: start launches the service, update
 * stores a Snapshot in shared state and redraws the notification when an instance is running, and
 * stop shuts it down. The notification's button sends ACTION_TOGGLE back to onStartCommand, which
 * only calls the onToggle callback. A stop that arrives after start but before onStartCommand is
 * recorded in stopPending and finished once the service has entered the foreground.
 */
package vip.goldclaw.clawdesk.recording

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.jvm.Volatile
import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.R

class LiveRecordingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val nm: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * at is the wall-clock time when elapsedMs was measured, and build derives the chronometer
     * base from both.
     */
    data class Snapshot(
        val title: String,
        val label: String,
        val paused: Boolean,
        val elapsedMs: Int,
        val at: Long,
        val finishing: Boolean = false,
    )

    override fun onCreate() {
        super.onCreate()
        /**
         * Publishing the instance lets update() find it and repost the notification.
         */
        running = this
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "录音转写", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The toggle intent never touches foreground state, and after stop() has cleared onToggle
        // it does nothing.
        if (intent?.action == ACTION_TOGGLE) {
            onToggle?.invoke()
            return START_NOT_STICKY
        }
        awaitingForeground = false
        // Any exception from startForeground is logged and leaves entered false, which also
        // suppresses the wake lock.
        val entered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIF_ID, build())
            }
        }.onFailure { Log.w(TAG, "startForeground failed: ${it.message}") }.isSuccess

        // 仅在前台成功时申请 wake lock
        if (entered && wakeLock == null) {
            // The lock is not reference counted, so one release frees it, and the timeout releases
            // it even if onDestroy never runs; the null check avoids a second lock on repeated
            // starts.
            wakeLock = runCatching {
                (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ClawDesk:live-recording")
                    .apply { setReferenceCounted(false); acquire(WAKE_LOCK_MAX_MS) }
            }.getOrNull()
        }
        // A stop deferred by stop() is completed here, and only after startForeground has
        // succeeded.
        if (stopPending) {
            stopPending = false
            if (entered) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = null
        // Release only if still held, because the acquire timeout may already have freed it; the
        // field is reset either way.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }.also { wakeLock = null }
        runCatching { nm.cancel(NOTIF_ID) }
        super.onDestroy()
    }

    private fun build(): Notification {
        // Reading snap once gives every field of this notification the same snapshot, even if
        // update replaces it meanwhile.
        val s = snap
        // Distinct request codes (NOTIF_ID and NOTIF_ID + 1) keep the open and toggle
        // PendingIntents separate, and FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
        val open = PendingIntent.getActivity(
            this, NOTIF_ID,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_OPEN_PAGE, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val toggle = PendingIntent.getService(
            this,
            NOTIF_ID + 1,
            Intent(this, LiveRecordingService::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call_ongoing)
            .setContentTitle(s.title)
            .setContentText(if (s.paused) "${s.label} · ${LivePCM.clock(s.elapsedMs)}" else s.label)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setColor(0xFFDC2626.toInt())
        LiveNotificationAction.label(s.paused, s.finishing)?.let { label ->
            builder.addAction(Notification.Action.Builder(null, label, toggle).build())
        }
        // Chronometer counting up from at - elapsedMs, so the ticking time
        // lives in the system layer.
        if (!s.paused) {
            // With at = 100000 and elapsedMs = 30000, the base is 70000, so the chronometer shows
            // 0:30 at time at and keeps counting without further updates.
            builder.setWhen(s.at - s.elapsedMs).setShowWhen(true).setUsesChronometer(true)
        } else {
            builder.setShowWhen(false)
        }
        return builder
            .build()
    }

    companion object {
        private const val TAG = "ClawDeskLiveRecFgs"
        private const val CHANNEL = "live_recording"
        private const val NOTIF_ID = 423
        private const val ACTION_TOGGLE = "vip.goldclaw.clawdesk.recording.TOGGLE"
        // wake lock 最多持有 13 小时
        private const val WAKE_LOCK_MAX_MS = 13L * 60 * 60 * 1000
        const val EXTRA_OPEN_PAGE = "open_live_recording"

        @Volatile
        private var running: LiveRecordingService? = null

        @Volatile
        var onToggle: (() -> Unit)? = null

        @Volatile
        private var snap: Snapshot = Snapshot(
            "录音转写中",
            "正在录音 · 锁屏也会继续",
            false,
            0,
            System.currentTimeMillis(),
        )

        // start() 之后到 onStartCommand 之间为 true;
        // 此间 stop() 只置 stopPending,由 onStartCommand 收尾时补停
        private var awaitingForeground = false
        private var stopPending = false
        /**
         * stop() uses this handler to move its work onto the main thread, where onStartCommand
         * also runs.
         */
        private val main = Handler(Looper.getMainLooper())

        fun start(context: Context) {
            // Without RECORD_AUDIO, start returns after a log line and the service is never
            // launched.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "start skipped: no RECORD_AUDIO")
                return
            }
            // Clears a stale deferred stop left by an earlier session.
            stopPending = false
            runCatching {
                ContextCompat.startForegroundService(
                    context, Intent(context, LiveRecordingService::class.java)
                )
                // Set only when startForegroundService did not throw.
                awaitingForeground = true
            }.onFailure { Log.w(TAG, "start failed: ${it.message}") }
        }

        fun update(next: Snapshot) {
            val prev = snap
            // 无变化时短路;暂停时 elapsedMs 按秒比较
            if (prev.label == next.label &&
                prev.paused == next.paused &&
                prev.title == next.title &&
                prev.finishing == next.finishing &&
                (!next.paused || prev.elapsedMs / 1000 == next.elapsedMs / 1000)
            ) return
            snap = next
            val svc = running ?: return  // 服务未起时 snap 已记住,下次 build 带出
            // Posting with the same NOTIF_ID replaces the existing notification.
            runCatching { svc.nm.notify(NOTIF_ID, svc.build()) }
        }

        fun stop(context: Context) {
            // Cleared first, so a late tap on the notification button cannot reach the recorder.
            onToggle = null
            val app = context.applicationContext
            val kill = Runnable {
                if (awaitingForeground) {
                    stopPending = true  // onStartCommand 收尾时补停
                } else {
                    runCatching {
                        app.stopService(Intent(app, LiveRecordingService::class.java))
                    }
                }
            }
            // Running inline on the main thread, or posting to it otherwise, serializes this check
            // with onStartCommand.
            if (Looper.myLooper() == Looper.getMainLooper()) kill.run() else main.post(kill)
        }

        /**
         * finishing takes precedence over paused; finishing with backlog 3 gives the upload
         * message naming 3 segments.
         */
        fun label(paused: Boolean, finishing: Boolean, backlog: Int): String = when {
            finishing && backlog > 0 -> "正在上传最后 $backlog 段…"
            finishing -> "正在结束,马上出速记版"
            paused -> "已暂停"
            else -> "正在录音 · 锁屏也会继续"
        }
    }
}
