/*
 * Watches the server's music task list in a background job and posts a notification when a task
 * finishes that was seen in progress or was created after watching began. start ties the stored
 * state to the current login by saving an owner string, a random nonce and a start time, then
 * schedules the job. Each run fetches the list up to 12 times, 20 seconds apart, while any task is
 * still in progress, and saves the ids it has seen and is tracking in a private preferences file.
 * Every run reschedules itself while the same login holds the job, and cancel clears that file and
 * removes the pending job.
 */
package vip.goldclaw.clawdesk.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api

class MusicCompletionJob : JobService() {
    /**
     * Each run's coroutine is kept in running so that onStopJob can cancel just that run, while
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        Prefs.init(applicationContext)
        val prefs = prefs(this)
        // A missing nonce means start has not set up the current login or cancel has cleared the
        // state, so the job returns false and is not rescheduled.
        val nonce = prefs.getString("nonce", null) ?: return false
        val owner = prefs.getString("owner", null)
        // The run only counts while the same login still owns this job.
        fun isCurrent() = prefs.getString("nonce", null) == nonce &&
                owner == "${Prefs.baseUrl}|${Prefs.account}" && !Prefs.token.isNullOrEmpty()
        running = scope.launch {
            var notifySoon = true
            try {
                repeat(12) {
                    if (!isActive || !isCurrent()) return@launch
                    val tasks = Api.request("GET", "/api/music/tasks?limit=30", timeoutSeconds = 20)
                        .getJSONArray("tasks")
                    // The check is repeated after the request so that a logout during the network
                    // call does not write state or post notifications for the old login.
                    if (!isActive || !isCurrent()) return@launch
                    val seen = JSONArray(prefs.getString("seen", "[]")).let { a -> (0 until a.length()).map { a.getString(it) }.toMutableSet() }
                    val tracked = JSONArray(prefs.getString("tracked", "[]")).let { a -> (0 until a.length()).map { a.getString(it) }.toMutableSet() }
                    // This flag is reset on each pass and set again by any task still in progress.
                    // It keeps the loop polling and picks the one-minute reschedule. It stays true
                    // if the first fetch throws, so a failed run retries after one minute.
                    notifySoon = false
                    for (i in 0 until tasks.length()) {
                        val task = tasks.getJSONObject(i)
                        val id = task.getString("id")
                        val status = task.getString("status")
                        if (status in listOf("queued", "submitting", "generating", "saving")) {
                            tracked.add(id)
                            notifySoon = true
                        } else if (status in listOf("succeeded", "failed", "submission_unknown")) {
                            val created = runCatching { Instant.parse(task.getString("created_at")).toEpochMilli() }.getOrDefault(0L)
                            // A finished task notifies once, and only if it was tracked earlier or
                            // was created at or after since. A missing since reads as
                            // Long.MAX_VALUE and an unparsable created_at reads as 0, so in either
                            // case only tracked tasks qualify.
                            if (id !in seen && (id in tracked || created >= prefs.getLong("since", Long.MAX_VALUE))) {
                                notifyResult(id, task.getString("title"), status == "succeeded")
                            }
                            seen.add(id)
                            tracked.remove(id)
                        }
                    }
                    // The sets keep insertion order, so seen keeps its 100 most recently added ids
                    // and tracked keeps its first 100.
                    prefs.edit()
                        .putString("seen", JSONArray(seen.toList().takeLast(100)).toString())
                        .putString("tracked", JSONArray(tracked.toList().take(100)).toString())
                        .apply()
                    // With nothing left in progress the run ends early. Otherwise it ends after 12
                    // passes, about four minutes.
                    if (!notifySoon) return@launch
                    delay(20_000)
                }
            } catch (e: Exception) {
                // A failed run ends here; the next run is scheduled below.
            } finally {
                // The job reschedules only while the same login owns it: after 60 seconds if tasks
                // were still pending, or after 10 minutes if none were.
                if (isCurrent()) schedule(applicationContext, if (notifySoon) 60_000L else 600_000L)
                // NonCancellable lets jobFinished still be called after onStopJob has cancelled
                // the run. Passing false means the system will not retry the job.
                withContext(NonCancellable + Dispatchers.Main) {
                    jobFinished(params, false)
                }
            }
        }
        // Returning true tells the system the work continues in the coroutine until jobFinished is
        // called.
        return true
    }

    private fun notifyResult(id: String, title: String, ok: Boolean) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("music-created", "音乐创作完成", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(this, MainActivity::class.java).putExtra("open_music", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The task id's hash serves as both request code and notification id, so a repeat for the
        // same task replaces its earlier notification.
        val pending = PendingIntent.getActivity(this, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.notify(id.hashCode(), Notification.Builder(this, "music-created")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(if (ok) "音乐已完成" else "音乐创作需要查看")
            .setContentText(title).setContentIntent(pending).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE).build())
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        return false
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ID = 419
        /**
         * This is set only by start, so cancel does nothing in a process where start has not run.
         */
        private var appContext: Context? = null
        private fun prefs(context: Context) = context.getSharedPreferences("music-completion", Context.MODE_PRIVATE)

        fun start(context: Context) {
            appContext = context.applicationContext
            if (Prefs.token.isNullOrEmpty() || Prefs.account.isNullOrEmpty()) return
            val prefs = prefs(context)
            val owner = "${Prefs.baseUrl}|${Prefs.account}"
            // The same login keeps its seen and tracked ids. A different login wipes them and
            // starts with a new nonce and since time.
            if (prefs.getString("owner", null) != owner) {
                prefs.edit().clear().putString("owner", owner).putString("nonce", UUID.randomUUID().toString())
                    .putLong("since", System.currentTimeMillis()).apply()
            }
            // Scheduling under the fixed ID replaces any pending run of this job.
            schedule(context, 1000)
        }

        private fun schedule(context: Context, delayMillis: Long) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(JobInfo.Builder(ID, ComponentName(context, MusicCompletionJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delayMillis)
                .setPersisted(true)
                .build())
        }

        fun cancel() {
            appContext?.let {
                prefs(it).edit().clear().apply()
                (it.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(ID)
            }
        }
    }
}
