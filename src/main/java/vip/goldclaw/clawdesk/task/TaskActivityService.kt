package vip.goldclaw.clawdesk.task

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.CancellationException

import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.R
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.task.TaskCompletionTracker.Outcome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

class TaskActivityService : Service() {
  companion object {
    private const val TAG = "ClawDeskTaskFgs"
    private const val NOTIF_ID = 420
    private const val DONE_ID = 421
    private const val CHANNEL_PROGRESS = "task_progress"
    private const val CHANNEL_DONE = "task_done"
    const val EXTRA_OPEN_CONVERSATION = "open_conversation"
    const val EXTRA_NOTIFICATION_SESSION = "task_notification_session"

    // Identity of the turn currently in its `send` phase. Incremented by begin()/cancel();
    // async callbacks from older turns therefore become harmless no-ops.
    private var turn = 0
    // Exact account/server session owning the current turn. Background completion callbacks
    // must retain this identity rather than resolving whichever account is active later.
    private var turnSession: String? = null
    private var activeTaskId: String? = null
    private var visibleConversation: String? = null
    // True between begin() and the taskId response. Foreground alone is not enough:
    // otherwise a stop/crash/force-close/reboot in that short window has no durable owner.
    private var awaitingTaskId = false
    // Set on onCreate. null → no Service instance alive (UI process / Service hop window).
    private var running: TaskActivityService? = null
    // True once startForegroundService has been called but the matching startForeground has not.
    // Android throws if the service stops before calling it.
    private var awaitingForeground = false
    // A short terminal-state linger intentionally delays stopping. If a new task starts during that
    // window, cancel the stale stop request so it cannot stop the new task's foreground contract.
    private var stopPending = false
    @Volatile var appVisible = false
    private var monitor: Job? = null
    private lateinit var tracker: TaskCompletionTracker

    private val main = Handler(Looper.getMainLooper())
    private val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var appContext: Context? = null

    // Delay after the send request resolves before stopping the Service.
    // Gives the success / failure state a brief moment to linger so the user
    // sees a confirmation rather than an instant flicker to dismissed.
    private const val LINGER_MS = 1_500L

    private var snap = Snapshot()

    fun bind(context: Context) {
      appContext = context.applicationContext
      // A session id is created once per login. cancel() clears it, so the next bind creates a new
      // one and earlier sessions stop matching currentSession().
      if (Api.isLoggedIn() && Prefs.taskNotificationSession == null) {
        Prefs.taskNotificationSession = UUID.randomUUID().toString()
      }
      ledger().retainSession(currentSession())
      persist()
    }

    fun showConversation(id: String?) {
      visibleConversation = id
      clearViewedNotifications()
    }
    fun onForeground() {
      appVisible = true
      appContext?.let { TaskClarificationJob.cancel(it) }
      ledger().retainSession(currentSession())
      persist()
      appContext?.let { ctx ->
        runCatching {
          // Done notifications whose stored session can no longer be opened under the current
          // session are removed.
          nm(ctx).activeNotifications
            .filter { it.id == DONE_ID && !TaskCompletionTracker.canOpen(
              it.notification.extras.getString(EXTRA_NOTIFICATION_SESSION),
              currentSession()
            ) }
            .forEach { nm(ctx).cancel(it.tag, it.id) }
        }
      }
      // Tasks left over from an earlier run are picked up again, and the Service and monitor are
      // restored.
      if (ledger().pending.isNotEmpty()) {
        restoreSnapshot()
        startServiceIfAllowed()
        ensureMonitor()
      }
      clearViewedNotifications()
    }
    fun onBackground() { appVisible = false }
    fun onAccountChanged() {
      turn++
      turnSession = null
      activeTaskId = null
      awaitingTaskId = false
      visibleConversation = null
      ledger().retainSession(currentSession())
      persist()
      clearDone()
      if (ledger().pending.isEmpty()) {
        // The clarification job and monitor are torn down only when no task remains for any
        // session.
        appContext?.let { TaskClarificationJob.cancel(it) }
        monitor?.cancel()
        monitor = null
        stopNow()
      }
    }

    /**
     * Call right before sending a task. Primes a snapshot and starts the Service.
     * Returns a token that the caller must pass back to `attachTask` / `finish`. Async paths can
     * outlive a cancel / account reset, so older tokens always lose.
     */
    fun begin(agentName: String, title: String, conversationId: String?): Int {
      turn++
      val token = turn
      activeTaskId = null
      awaitingTaskId = true
      turnSession = currentSession()
      main.removeCallbacks(stopRunnable)
      snap = Snapshot(
        agentName = agentName.ifBlank { "钳多多" },
        // The caller supplies a concise title — we cap defensively here.
        title = run {
          // Whitespace runs are collapsed and the result is capped at 24 chars. A 30-char title
          // becomes its first 24 chars plus "…", and a blank title becomes "正在处理任务".
          val clean = title.trim().replace(Regex("\\s+"), " ")
          val head = clean.take(24).ifEmpty { "正在处理任务" }
          if (clean.length > 24) "$head…" else head
        },
        conversationId = conversationId
      )
      stopPending = false
      startServiceIfAllowed()
      // If the Service is already up, push the new snapshot.
      running?.refresh()
      return token
    }

    private fun startServiceIfAllowed() {
      val app = appContext ?: return
      // Foreground services are only started while the app is visible. awaitingForeground prevents
      // a second start before onStartCommand arrives.
      if (running != null || awaitingForeground || !appVisible) return
      runCatching {
        ContextCompat.startForegroundService(app, Intent(app, TaskActivityService::class.java))
        // Set only after the call succeeded. A failed start leaves no promise that stopNow() has
        // to wait on.
        awaitingForeground = true
      }.onFailure { t ->
        Log.w(TAG, "start failed: ${t.javaClass.simpleName}")
      }
    }

    fun attachConversation(token: Int, conversationId: String) {
      if (token != turn || turnSession != currentSession()) return
      snap = snap.copy(conversationId = conversationId)
      running?.refresh()
    }

    /**
     * Call once the send returns its `taskId`. From this point the task is tracked durably
     * by the ledger and the monitor.
     */
    fun attachTask(token: Int, taskId: String, conversationId: String) {
      main.post {
        // Runs on the main thread, so it is ordered against begin()/cancel(). The token and
        // session are checked again here because a cancel or account switch may have landed
        // between the send response and this post. Because turnSession is checked for null here,
        // the `!!` below cannot throw.
        if (token != turn || turnSession == null || turnSession != currentSession()) return@post
        activeTaskId = taskId
        awaitingTaskId = false
        stopPending = false
        main.removeCallbacks(stopRunnable)
        ledger().track(TaskCompletionTracker.Pending(
          session = turnSession!!,
          taskId = taskId,
          conversationId = conversationId,
          agentName = snap.agentName,
          startedAt = snap.startedAt
        ))
        persist()
        ensureMonitor()
      }
    }

    /** Surfaces tool / status thinking text into the running notification. Best-effort. */
    fun note(text: String, token: Int = turn) {
      // Calls without a token default to the current turn, so they always apply.
      if (token == turn && text.isNotBlank() && snap.note != text) {
        snap = snap.copy(note = text)
        running?.refresh()
      }
    }

    /**
     * Called when the UI's part of the send phase completes, because the taskId (if any) has
     * already been handed to [attachTask]. This is the durable handoff point from "in-chat send
     * phase" to "the notification and the monitor now own the task".
     */
    fun finish(token: Int) {
      if (token != turn) return
      // Without a taskId nothing is tracked durably, so the turn winds down. Otherwise the monitor
      // takes ownership.
      if (activeTaskId == null) cancelTurn(token) else ensureMonitor()
    }

    /** Refreshes passive UI gates after the runtime POST_NOTIFICATIONS grant arrives. */
    fun onNotificationPermissionGranted() { running?.refresh() }

    /**
     * Call when the task could not be sent (no taskId). Cancels the in-flight notification
     * after a brief linger; no "done" toast, since there's nothing to celebrate.
     */
    fun cancelTurn(token: Int) {
      if (token != turn) return
      awaitingTaskId = false
      // Other durable tasks still need the Service, so it is not stopped for this failed send.
      if (ledger().pending.isNotEmpty()) {
        ensureMonitor()
        return
      }
      main.removeCallbacks(stopRunnable)
      main.postDelayed(stopRunnable, LINGER_MS)
    }

    fun cancel() {
      turn++
      turnSession = null
      activeTaskId = null
      awaitingTaskId = false
      visibleConversation = null
      Prefs.taskNotificationSession = null
      // A fresh tracker drops every pending task, and persist() below writes that empty state.
      tracker = TaskCompletionTracker()
      persist()
      appContext?.let { TaskClarificationJob.cancel(it) }
      monitor?.cancel()
      monitor = null
      main.removeCallbacks(stopRunnable)
      clearDone()
      stopNow()
    }

    fun clearDone() {
      val ctx = appContext ?: return
      runCatching {
        nm(ctx).activeNotifications
          .filter { it.id == DONE_ID }
          .forEach { nm(ctx).cancel(it.tag, it.id) }
      }
    }

    private fun clearViewedNotifications() {
      val ctx = appContext ?: return
      val conversation = visibleConversation ?: return
      if (!appVisible) return
      runCatching {
        nm(ctx).activeNotifications
          .filter { it.id == DONE_ID &&
            it.notification.extras.getString(EXTRA_OPEN_CONVERSATION) == conversation &&
            TaskCompletionTracker.canOpen(
              it.notification.extras.getString(EXTRA_NOTIFICATION_SESSION), currentSession()) }
          .forEach { nm(ctx).cancel(it.tag, it.id) }
      }
    }

    /**
     * Has the form "<baseUrl>|<session uuid>", so the same login token on another server never
     * matches. It is null when logged out.
     */
    fun currentSession(): String? =
      if (Api.isLoggedIn()) Prefs.taskNotificationSession?.let { "${Prefs.baseUrl}|$it" } else null

    private fun storage(): SharedPreferences =
      appContext!!.getSharedPreferences("task-notifications-v1", Context.MODE_PRIVATE)
    private fun ledger(): TaskCompletionTracker {
      // Loaded lazily from storage the first time it is used, and kept in memory after that.
      if (!::tracker.isInitialized) tracker = TaskCompletionTracker(storage().getString("state", null))
      return tracker
    }
    /**
     * commit() writes synchronously, so the ledger is on disk before any later step relies on it.
     */
    private fun persist() = storage().edit().putString("state", ledger().encode()).commit()

    private fun ensureMonitor() {
      // At most one monitor runs at a time. With nothing pending there is nothing to watch.
      if (monitor?.isActive == true || ledger().pending.isEmpty()) return
      monitor = monitorScope.launch {
        // The policy lives only as long as this loop, so backoff state resets whenever a new
        // monitor is launched.
        val policy = TaskPollingPolicy(android.os.SystemClock.elapsedRealtime())
        while (isActive && ledger().pending.isNotEmpty()) {
          if (ledger().retainSession(currentSession())) persist()
          var allVisibleWaiting = true
          // Iterates over a copy because settle() removes entries from pending during the pass.
          ledger().pending.values.toList().forEach { pending ->
            if (pending.session != currentSession()) return@forEach
            if (policy.paused(pending.taskId, android.os.SystemClock.elapsedRealtime())) return@forEach
            // CancellationException is rethrown so that cancelling the monitor stops the loop
            // instead of counting as a poll failure for backoff.
            val status = try {
              withContext(Dispatchers.IO) { Api.task(pending.taskId) }
            } catch (cancelled: CancellationException) {
              throw cancelled
            } catch (e: Exception) {
              // A 403 or 404 means the task is gone for this account, so it is settled as
              // "cancelled" and leaves the ledger. Any other error only pauses this task through
              // the policy's backoff.
              if (e is ApiError && e.status in listOf(403, 404)) {
                if (pending.session == currentSession()) { ledger().settle(pending.taskId, currentSession(), "cancelled", null); persist() }
              }
              else policy.failure(pending.taskId, android.os.SystemClock.elapsedRealtime())
              return@forEach
            }
            // Checked again after the IO suspension, because the account may have changed while
            // the request was in flight.
            if (pending.session != currentSession()) return@forEach
            policy.reachable(pending.taskId)
            // Stays true only if every task actually polled in this pass is waiting on the user.
            // Skipped or paused tasks do not clear it.
            if (status.logicalWorkState !in listOf("waiting_user", "optional_question_open")) allVisibleWaiting = false
            // While clarification state is unavailable the task stays pending and is polled again
            // later.
            if (!status.clarificationUnavailable) {
              ledger().settle(pending.taskId, currentSession(), status.status, status.errorCode,
                status.logicalWorkState, status.logicalQuestionId, status.logicalContinued)
                ?.let { outcome ->
                persist(); completions.tryEmit(pending)
                if (outcome != Outcome.Silent &&
                  TaskCompletionTracker.shouldNotify(appVisible, visibleConversation, pending.conversationId)) {
                  appContext?.let { ctx ->
                    postDone(ctx, pending,
                      outcome in listOf(Outcome.Success, Outcome.OptionalSuccess),
                      outcome == Outcome.NeedsAnswer)
                  }
                }
                // Only the running notification for the active task changes state. A settled
                // background task may also update it, but only when no turn is in its send phase.
                if (activeTaskId == pending.taskId || (activeTaskId == null && !awaitingTaskId)) {
                  val success = outcome in listOf(Outcome.Success, Outcome.OptionalSuccess, Outcome.NeedsAnswer)
                  val note = when (outcome) {
                    Outcome.Success, Outcome.OptionalSuccess -> "任务已完成"
                    Outcome.Failure -> "任务未完成"
                    Outcome.NeedsAnswer -> "等待你的回答"
                    else -> "任务已结束"
                  }
                  snap = snap.copy(note = note, success = success)
                  running?.refresh()
                }
              }
            }
          }
          // Every pending task is backing off after failures: stop polling for now.
          val outage = ledger().pending.values.none { p ->
            !policy.paused(p.taskId, android.os.SystemClock.elapsedRealtime())
          }
          // Every remaining task is in backoff. The loop exits, and because pending is not empty
          // the Service is stopped at once rather than kept running.
          if (outage) break
          if (ledger().pending.isNotEmpty() && allVisibleWaiting && !awaitingTaskId) {
            val ctx = appContext
            // When every task waits on the user, polling is handed to TaskClarificationJob. A
            // successful schedule ends this loop, and the Service is then stopped.
            if (ctx != null && TaskClarificationJob.schedule(ctx)) break
          }
          if (ledger().pending.isNotEmpty()) delay(policy.delayMs(android.os.SystemClock.elapsedRealtime()))
        }
        // An empty ledger gets the linger so the final state stays visible. Leaving with tasks
        // still pending (outage or job handoff) stops immediately.
        if (ledger().pending.isEmpty()) main.postDelayed(stopRunnable, LINGER_MS) else stopNow()
      }
    }

    /** One polling pass over the current session's pending tasks; returns whether any remain pending. */
    suspend fun pollDeferred(context: Context): Boolean {
      // bind() is called so this also works when nothing has set appContext yet.
      bind(context)
      for (pending in ledger().pending.values.toList()) {
        if (pending.session != currentSession()) continue
        val status = try {
          withContext(Dispatchers.IO) { Api.task(pending.taskId) }
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (e: Exception) {
          // This one-shot pass has no backoff, so other errors simply leave the task pending.
          if (e is ApiError && e.status in listOf(403, 404) && pending.session == currentSession()) {
            ledger().settle(pending.taskId, currentSession(), "cancelled", null)
            persist()
          }
          continue
        }
        if (pending.session != currentSession() || status.clarificationUnavailable) continue
        ledger().settle(pending.taskId, currentSession(), status.status, status.errorCode,
          status.logicalWorkState, status.logicalQuestionId, status.logicalContinued)
          ?.let { outcome ->
            persist(); completions.tryEmit(pending)
            if (outcome != Outcome.Silent &&
              TaskCompletionTracker.shouldNotify(appVisible, visibleConversation, pending.conversationId)) {
              postDone(context, pending,
                outcome in listOf(Outcome.Success, Outcome.OptionalSuccess), outcome == Outcome.NeedsAnswer)
            }
          }
      }
      return ledger().pending.isNotEmpty()
    }

    private fun restoreSnapshot() {
      // The snapshot is rebuilt from the last pending entry, and its note says the result is still
      // being confirmed.
      ledger().pending.values.lastOrNull()?.let {
        snap = Snapshot(it.agentName, "正在处理任务", "正在确认任务结果", it.startedAt, it.conversationId)
      }
    }

    private fun stopNow() {
      // Never stop a service instance that has not reached its foreground handoff contract.
      // Android requires startForeground promptly; otherwise it can crash the background process.
      if (awaitingForeground) { stopPending = true; return }
      val ctx = appContext ?: return
      ctx.stopService(Intent(ctx, TaskActivityService::class.java))
    }

    private fun nm(ctx: Context) =
      ctx.getSystemService(NotificationManager::class.java)!!

    private fun ensureChannels(ctx: Context) {
      nm(ctx).createNotificationChannel(
        NotificationChannel(CHANNEL_PROGRESS, "正在办", NotificationManager.IMPORTANCE_LOW)
      )
      nm(ctx).createNotificationChannel(
        NotificationChannel(CHANNEL_DONE, "办完提醒", NotificationManager.IMPORTANCE_HIGH)
      )
    }

    private fun openIntent(ctx: Context, conversationId: String?, taskId: String?, session: String?): PendingIntent {
      // The action carries the taskId so each done notification gets its own PendingIntent. Intent
      // equality ignores extras, and the request code is always 0. The progress notification
      // shares one action, so FLAG_UPDATE_CURRENT refreshes its extras.
      val intent = Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .setAction("vip.goldclaw.clawdesk.TASK.${taskId ?: "progress"}")
        .putExtra(EXTRA_OPEN_CONVERSATION, conversationId)
        .putExtra(EXTRA_NOTIFICATION_SESSION, session)
      return PendingIntent.getActivity(
        ctx, 0, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    private fun postDone(ctx: Context, task: TaskCompletionTracker.Pending, success: Boolean, needsAnswer: Boolean = false) {
      runCatching {
        ensureChannels(ctx)
        val text = when {
          needsAnswer -> "有个问题需要你回答，点击回到会话。"
          success -> "任务已完成，点击查看结果。"
          else -> "任务未完成，点击查看详情。"
        }
        val notif =
          Notification.Builder(ctx, CHANNEL_DONE)
            .setSmallIcon(if (success || needsAnswer) R.drawable.ic_task_done else R.drawable.ic_task_failed)
            .setLargeIcon(Icon.createWithResource(ctx, R.drawable.brand_mark))
            .setContentTitle(task.agentName)
            .setContentText(text)
            .setContentIntent(openIntent(ctx, task.conversationId, task.taskId, task.session))
            .addExtras(Bundle().apply {
              putString(EXTRA_OPEN_CONVERSATION, task.conversationId)
              putString(EXTRA_NOTIFICATION_SESSION, task.session)
            })
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setShowWhen(true)
            .build()
        // The tag is per task and the id is shared, so each task keeps at most one done
        // notification, and clearDone() can find them all by id.
        nm(ctx).notify("task:${task.taskId}", DONE_ID, notif)
      }.onFailure { t -> Log.w(TAG, "post done failed: ${t.javaClass.simpleName}") }
    }
    /**
     * Emissions go into a buffer of 16 and are never suspended on. With no collectors they are
     * simply dropped.
     */
    val completions = MutableSharedFlow<TaskCompletionTracker.Pending>(extraBufferCapacity = 16)

    private val stopRunnable = Runnable {
      // Rechecked when the runnable fires, because a new task may have started during the linger.
      if (ledger().pending.isEmpty() && !awaitingTaskId) stopNow()
    }

    /** No-op in this build. */
    suspend fun runProbeIfRequested(agentName: String) {
    }
  }

  /** Snapshot of the task currently being promoted. Read by `build()`. */
  private data class Snapshot(
    val agentName: String = "钳多多",
    val title: String = "正在处理任务",
    val note: String = "已经开始了",
    val startedAt: Long = System.currentTimeMillis(),
    val conversationId: String? = null,
    /** null → in-flight; true → success (chronometer hides); false → failed. */
    val success: Boolean? = null
  )

  override fun onCreate() {
    super.onCreate()
    // Configure local storage before observing any durable task. A cold notification/Service
    // relaunch can create the Service and call bind() without MainActivity.onCreate() running.
    Prefs.init(this)
    /**
     * bind() runs before `running` is set, so the ledger and session are ready before refresh()
     * can be called.
     */
    bind(this)
    running = this
    ensureChannels(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // onStartCommand is the matching call for startForegroundService, so the pending-promise flag
    // is cleared here.
    awaitingForeground = false
    // A null intent means the system restarted the sticky Service, so the snapshot is rebuilt from
    // the ledger.
    if (intent == null) restoreSnapshot()
    val promoted = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIF_ID,
          build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else {
        startForeground(NOTIF_ID, build())
      }
    }.isSuccess
    // startForeground has already been called, so stopping here still meets the contract. A null
    // intent is a sticky restart, and it is stopped when nothing is pending.
    if (!promoted || stopPending || intent == null && ledger().pending.isEmpty()) {
      stopPending = false
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return Service.START_NOT_STICKY
    }
    ensureMonitor()
    return Service.START_STICKY
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    // The foreground time limit was reached: stop monitoring and the Service.
    monitor?.cancel(); monitor = null
    stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Swiping the app away does not lose task ownership. A durable pending task keeps its Service;
    // otherwise there is deliberately nothing left to monitor, so Android may reclaim the process.
    appVisible = false
    visibleConversation = null
    ensureMonitor()
    // Only stops when ensureMonitor() had nothing to watch.
    if (ledger().pending.isEmpty()) stopNow()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Reset static state so a rapid re-create doesn't reuse this instance.
    running = null
    monitor?.cancel()
    monitor = null
    runCatching { nm(this).cancel(NOTIF_ID) }
    super.onDestroy()
  }

  /** Re-post the running notification with the latest `snap`. */
  private fun refresh() {
    runCatching { nm(this).notify(NOTIF_ID, build()) }
  }

  private fun build(): Notification {
    val s = snap
    // A null success means the task is still in flight, and this drives the title suffix and the
    // chronometer.
    val live = s.success == null
    // Choose the small icon per final state so the tray + lock-screen show a brief completion
    // confirmation rather than reverting to a passive "in-flight" silhouette.
    val smallIcon = when (s.success) {
      null -> R.drawable.ic_task_working
      true -> R.drawable.ic_task_done
      false -> R.drawable.ic_task_failed
    }
    return Notification.Builder(this, CHANNEL_PROGRESS)
      .setSmallIcon(smallIcon)
      .setLargeIcon(Icon.createWithResource(this, R.drawable.brand_mark))
      .setContentTitle(if (live) "${s.agentName} 正在办" else s.agentName)
      .setContentText(s.title)
      // Show the latest assistant/status note as secondary text so a slow
      // task doesn't read as silently stuck. Android truncates automatically.
      .setSubText(s.note)
      .setContentIntent(openIntent(this, s.conversationId, null, currentSession()))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setWhen(s.startedAt)
      // Chronometer is "in flight" signal. Flip it off once the task has a final state so the
      // notification stops counting.
      .setShowWhen(live)
      .setUsesChronometer(live)
      .run {
        build()
      }
  }
}
