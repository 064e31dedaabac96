/*
 * Runs a foreground service that shows an ongoing call notification with mute and hang-up buttons
 * during a voice call. Callers use the companion's start, update and stop, which share static
 * state: snap holds the notification content, running points at the live instance, and controls
 * receives button taps. start stores a snapshot and asks for the service, and onStartCommand then
 * promotes it to the foreground with whatever snapshot is current. A stop that arrives before that
 * promotion is recorded in stopPending and carried out at the end of onStartCommand. Button taps
 * come back as service intents and go to controls.
 */
package vip.goldclaw.clawdesk.voice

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
import android.util.Log
import androidx.core.content.ContextCompat
import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.R

class VoiceCallService : Service() {

    /** 通知栏「静音」「挂断」按钮的回调。 */
    interface Controls {
        fun toggleMute()
        fun hangUp()
    }

    private data class Snapshot(
        val agentName: String,
        val label: String,
        val muted: Boolean,
        val startedAt: Long
    )

    override fun onBind(i: Intent?): IBinder? = null

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        // update reaches the live instance through this reference so it can re-post the
        // notification; onDestroy clears it.
        running = this
        nm().createNotificationChannel(
            NotificationChannel(CHANNEL, "语音通话", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 通知栏按钮分支：转给 controls，不走 startForeground。
        when (intent?.action) {
            ACTION_MUTE -> { controls?.toggleMute(); return START_NOT_STICKY }
            ACTION_HANGUP -> {
                // 没有 controls 时直接停掉服务。
                controls?.hangUp() ?: stopSelf()
                return START_NOT_STICKY
            }
        }
        // 启动路径：startForeground 失败只记日志，不让异常抛出。
        awaitingForeground = false
        var fgsOk = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // build reads snap at this moment, so a label set by update before the service
                // started is already shown.
                startForeground(NOTIF_ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIF_ID, build())
            }
            fgsOk = true
        } catch (e: Throwable) {
            Log.w("ClawDeskCallFgs", "startForeground failed: ${e.message}")
        }
        // This handles a stop that came between start and this call. It removes the notification
        // and stops only if startForeground succeeded; otherwise the flag is just cleared.
        if (stopPending) {
            stopPending = false
            if (fgsOk) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 用户从最近任务里把 App 划掉时挂断。
        controls?.hangUp()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        running = null
        try { nm().cancel(NOTIF_ID) } catch (_: Throwable) {}
        super.onDestroy()
    }

    private fun build(): Notification {
        // snap is read once, so the title, text, mute label and start time all come from the same
        // snapshot even if update replaces it meanwhile.
        val s = snap
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call_ongoing)
            .setContentTitle(s.agentName)
            .setContentText(s.label)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setWhen(s.startedAt)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setColor(0xFFDC2626.toInt())
            .addAction(
                Notification.Action.Builder(
                    null,
                    if (s.muted) "取消静音" else "静音",
                    buildAction(this, ACTION_MUTE)
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    null,
                    "挂断",
                    buildAction(this, ACTION_HANGUP)
                ).build()
            )
            .build()
    }

    companion object {
        private const val TAG = "ClawDeskCallFgs"
        private const val CHANNEL = "voice_call"
        private const val NOTIF_ID = 419
        private const val ACTION_MUTE = "vip.goldclaw.clawdesk.call.MUTE"
        private const val ACTION_HANGUP = "vip.goldclaw.clawdesk.call.HANGUP"

        @Volatile private var running: VoiceCallService? = null
        /** 当前通知内容的快照。 */
        @Volatile private var snap: Snapshot =
            Snapshot("钳多多", "正在接通…", false, System.currentTimeMillis())

        /** 通知栏按钮被点时调用；为空时按钮不做处理（挂断除外，会直接停服务）。 */
        @Volatile var controls: Controls? = null

        // stop 在 onStartCommand 之前到来时，先用 stopPending 记下，由 onStartCommand 末尾处理。
        private val main = Handler(Looper.getMainLooper())
        /**
         * stop's task writes these flags on the main looper. onStartCommand and start also write
         * them.
         */
        private var awaitingForeground = false
        private var stopPending = false

        /**
         * Mute overrides the phase, so Speaking with muted=true gives "已静音". Ended and Failed
         * share one label.
         */
        fun phaseLabel(p: VoiceCallEngine.Phase, muted: Boolean): String {
            if (muted) return "已静音"
            return when (p) {
                VoiceCallEngine.Phase.Connecting -> "正在接通…"
                VoiceCallEngine.Phase.Listening  -> "正在听…"
                VoiceCallEngine.Phase.Thinking   -> "正在想…"
                VoiceCallEngine.Phase.Speaking   -> "正在说…"
                VoiceCallEngine.Phase.Ended  -> "通话已结束"
                VoiceCallEngine.Phase.Failed -> "通话已结束"
            }
        }

        /** 启动通话前台服务；名字为空时用默认名。 */
        fun start(context: Context, agentName: String) {
            val name = agentName.ifBlank { "钳多多" }
            // The snapshot is written before the permission check, so it is replaced even when
            // start returns early.
            snap = Snapshot(name, phaseLabel(VoiceCallEngine.Phase.Connecting, false), false, System.currentTimeMillis())
            // RECORD_AUDIO 未授权时不启动前台服务。
            if (ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "start skipped: no RECORD_AUDIO")
                return
            }
            // This drops a deferred stop left over from an earlier start, so it cannot end the new
            // call.
            stopPending = false
            try {
                ContextCompat.startForegroundService(context, Intent(context, VoiceCallService::class.java))
                // This is set only if startForegroundService did not throw.
                awaitingForeground = true
            } catch (e: Throwable) {
                Log.w(TAG, "start failed: ${e.message}")
            }
        }

        fun update(phase: VoiceCallEngine.Phase, muted: Boolean) {
            // The copy keeps agentName and startedAt. Because data classes compare by value,
            // calling update(Listening, false) twice returns at the equality check the second time
            // without notifying.
            val next = snap.copy(label = phaseLabel(phase, muted), muted = muted)
            if (next == snap) return
            snap = next
            // With no instance yet, only the snapshot is stored, and onStartCommand's build will
            // pick it up.
            val s = running ?: return
            try { s.nm().notify(NOTIF_ID, s.build()) } catch (_: Throwable) {}
        }

        fun stop(context: Context) {
            // Controls are cleared first, so a later mute tap does nothing and a later hang-up tap
            // just calls stopSelf.
            controls = null
            val app = context.applicationContext
            val task = Runnable {
                if (awaitingForeground) stopPending = true
                else try { app.stopService(Intent(app, VoiceCallService::class.java)) } catch (_: Throwable) {}
            }
            // The task runs on the main looper, inline if already there, otherwise posted.
            if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
        }

        private fun buildAction(s: VoiceCallService, action: String): PendingIntent {
            val pi = Intent(s, VoiceCallService::class.java).setAction(action)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Using the action's hash as the request code keeps the mute and hang-up
            // PendingIntents apart, so one does not replace the other.
            return PendingIntent.getService(s, action.hashCode(), pi, flags)
        }
    }
}
