/*
 * Polls deferred task clarifications as a persisted JobScheduler job that needs a network and
 * waits at least a minute before it runs. Each run polls once on the main dispatcher. If the poll
 * reports more work or throws, the run queues the next run itself. schedule and cancel use the
 * same job id, 422, so a new schedule replaces the pending run.
 */
package vip.goldclaw.clawdesk.task

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.Prefs
import java.util.concurrent.CancellationException

/** Polls deferred task clarifications in the background and schedules itself again while more remain. */
class TaskClarificationJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        Prefs.init(applicationContext)
        running = scope.launch {
            // Stays true when the poll fails, so a failed poll is retried as well.
            var hasMore = true
            try {
                hasMore = TaskActivityService.pollDeferred(applicationContext)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { }
            finally {
                // Skipped once onStopJob has cancelled the poll. Otherwise the system is asked to
                // reschedule only when more work remains and queuing the next run failed.
                if (isActive) jobFinished(params, hasMore && !schedule(applicationContext))
            }
        }
        // True keeps the job running until jobFinished is called.
        return true
    }

    /**
     * Returning true asks the system to run the job again later.
     */
    override fun onStopJob(params: JobParameters): Boolean { running?.cancel(); return true }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        /**
         * Any exception, such as a missing scheduler service, yields false.
         */
        fun schedule(context: Context): Boolean = runCatching {
            val job = JobInfo.Builder(422, ComponentName(context, TaskClarificationJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(60_000)
                .setPersisted(true)
                .build()
            context.getSystemService(JobScheduler::class.java)!!.schedule(job) == JobScheduler.RESULT_SUCCESS
        }.getOrDefault(false)

        fun cancel(context: Context) { context.getSystemService(JobScheduler::class.java)!!.cancel(422) }
    }
}
