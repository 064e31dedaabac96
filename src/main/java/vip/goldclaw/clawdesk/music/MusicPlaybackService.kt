/*
 * Plays one audio URL at a time in a foreground service and mirrors its state to a MediaSession,
 * an ongoing notification and a process-wide StateFlow that UI code can observe. Callers use the
 * companion's play, which checks the stored token and the generation counter before sending an
 * intent. onStartCommand repeats those checks, replaces any earlier MediaPlayer and prepares it
 * asynchronously; the prepared listener then requests audio focus and starts playback.
 * Notification buttons and MediaSession callbacks route into the same resume, pausePlayback and
 * stopSelf paths, and onDestroy resets everything to empty.
 */
package vip.goldclaw.clawdesk.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.Prefs

class MusicPlaybackService : Service() {
    /**
     * Position and duration are milliseconds as MediaPlayer reports them; the default instance is
     * what observers see when no track is loaded.
     */
    data class Snapshot(val title: String = "", val playing: Boolean = false, val position: Int = 0, val duration: Int = 0, val taskId: String = "", val lyrics: String = "")

    /**
     * Copied from the latest accepted play intent and reused by every update and notification.
     */
    private var player: MediaPlayer? = null; private var title = "AI 音乐"; private var taskId = ""; private var lyrics = ""
    private val handler = Handler(Looper.getMainLooper()); private lateinit var session: MediaSession
    /**
     * Passes false so the snapshot's position advances every 500 ms without reposting the
     * notification on each tick; it reschedules itself until onDestroy removes it.
     */
    private val pulse = object: Runnable { override fun run(){ update(false); handler.postDelayed(this,500) } }
    /**
     * Built on the first resume and reused, so later requests and the abandon in onDestroy share
     * one request object.
     */
    private var focus: android.media.AudioFocusRequest?=null
    /**
     * Set between onCreate and onDestroy; the static controls below do nothing while it is null.
     */
    companion object { private var running: MusicPlaybackService? = null
        private val current=MutableStateFlow(Snapshot()); val snapshot: StateFlow<Snapshot> =current.asStateFlow()
        // Bumped on stop so play requests issued before it are rejected
        @Volatile var generation=0; private set
        /**
         * While true, play throws, onStartCommand refuses new URLs and resume returns without
         * starting.
         */
        var captureActive=false
        private val showingPlayer=MutableStateFlow(false); val playerPresented: StateFlow<Boolean> =showingPlayer.asStateFlow()
        fun openPlayer(){showingPlayer.value=true}
        fun dismissPlayer(){showingPlayer.value=false}
        /**
         * Both checks throw to the caller instead of failing silently; lyrics are cut to 40000
         * characters before going into the intent extras.
         */
        fun play(context: Context,url:String,title:String,ownerToken:String,ownerGeneration:Int,taskId:String="",lyrics:String=""){ if(captureActive) throw IllegalStateException("请结束通话后试听音乐"); if(ownerToken!=Prefs.token||generation!=ownerGeneration) throw IllegalStateException("登录状态已更新，请重新播放"); ContextCompat.startForegroundService(context,Intent(context,MusicPlaybackService::class.java).putExtra("url",url).putExtra("title",title).putExtra("owner_token",ownerToken).putExtra("owner_generation",ownerGeneration).putExtra("task_id",taskId).putExtra("lyrics",lyrics.take(40000))) }
        /**
         * stop increments generation first, so an intent already queued with the old value is
         * refused in onStartCommand even if the service is recreated.
         */
        fun pause(){running?.pausePlayback()}; fun resumePlayback(){running?.resume()}; fun seek(position: Int){running?.player?.seekTo(position);running?.update()}; fun stop(){generation++;dismissPlayer();running?.stopSelf()}
    }
    override fun onCreate(){ super.onCreate(); running=this; getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel("music","音乐播放",NotificationManager.IMPORTANCE_LOW))
        session=MediaSession(this,"ClawDeskMusic").apply{setCallback(object: MediaSession.Callback(){
            // MediaSession positions are Long and are narrowed to Int for MediaPlayer.
            override fun onPlay()=resume(); override fun onPause()=pausePlayback(); override fun onStop()=stopSelf(); override fun onSeekTo(pos:Long){player?.seekTo(pos.toInt());update()}}); isActive=true}
        handler.postDelayed(pulse,1000)
    }
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        // Notification actions carry no url extra, so after being dispatched here they return at
        // the next line.
        when(intent?.action){"play"->resume();"pause"->pausePlayback();"stop"->stopSelf()}
        val url=intent?.getStringExtra("url") ?: return START_NOT_STICKY
        // startForeground is still called because a startForegroundService launch requires it; the
        // service stops only when no player exists, so a refused request leaves a current track
        // playing.
        if(intent.getStringExtra("owner_token")!=Prefs.token||intent.getIntExtra("owner_generation",-1)!=generation||Prefs.token.isNullOrEmpty()||captureActive){startForeground(418,notification()); if(player==null) stopSelf(); return START_NOT_STICKY}
        // The snapshot restarts at position 0, not playing, and the player UI is flagged as shown
        // before preparation finishes.
        title=intent.getStringExtra("title") ?: "AI 音乐"; taskId=intent.getStringExtra("task_id") ?: ""; lyrics=intent.getStringExtra("lyrics") ?: ""; current.value=Snapshot(title,false,0,0,taskId,lyrics); showingPlayer.value=true
        // The previous player is released first, so two tracks never overlap.
        startForeground(418,notification()); player?.release(); player=MediaPlayer().apply{
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()); setDataSource(url)
            setOnPreparedListener{ mp-> session.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,title).putString(MediaMetadata.METADATA_KEY_ARTIST,"AI 音乐").putLong(MediaMetadata.METADATA_KEY_DURATION,mp.duration.toLong()).build()); resume() }
            // The notification is detached rather than removed, and the service keeps running
            // after the track ends.
            setOnCompletionListener{ update(); stopForeground(STOP_FOREGROUND_DETACH) }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener{ _,_,_->stopSelf(); true }; prepareAsync() }
        return START_NOT_STICKY
    }
    /**
     * Playback starts only when focus is granted; any focus change of zero or below, including
     * transient and duckable losses, pauses.
     */
    private fun resume(){ if(captureActive) return; (getSystemService(AUDIO_SERVICE) as AudioManager).requestAudioFocus(focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).setOnAudioFocusChangeListener{ if(it<=0) pausePlayback() }.build().also{focus=it}).let{ if(it==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){ runCatching{player?.start()}; update() } } }
    private fun pausePlayback(){runCatching{player?.pause()}; update()}
    /**
     * Returns early with no player. Each MediaPlayer query is wrapped in runCatching because it
     * can throw in some player states, falling back to false or 0.
     */
    private fun update(notify:Boolean=true){ val p=player ?: return; val playing=runCatching{p.isPlaying}.getOrDefault(false); session.setPlaybackState(PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SEEK_TO).setState(if(playing)PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,runCatching{p.currentPosition.toLong()}.getOrDefault(0L),if(playing)1f else 0f).build()); current.value=Snapshot(title,playing,runCatching{p.currentPosition}.getOrDefault(0),runCatching{p.duration}.getOrDefault(0),taskId,lyrics)
        if(notify) getSystemService(NotificationManager::class.java)!!.notify(418,notification()) }
    /**
     * Each action's request code is its string's hash, so the play, pause and stop PendingIntents
     * stay distinct.
     */
    private fun notification(): Notification { val open=PendingIntent.getActivity(this,0,Intent(this,MainActivity::class.java),PendingIntent.FLAG_IMMUTABLE); fun action(s:String)=PendingIntent.getService(this,s.hashCode(),Intent(this,MusicPlaybackService::class.java).setAction(s),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this,"music").setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText("AI 音乐").setContentIntent(open).addAction(Notification.Action.Builder(android.R.drawable.ic_media_play,"播放",action("play")).build()).addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause,"暂停",action("pause")).build()).addAction(Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,"关闭",action("stop")).build()).setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0,1,2)).build() }
    /**
     * Resets both shared flows so observers see no track, then releases the player and session,
     * abandons focus and cancels notification 418.
     */
    override fun onDestroy(){ handler.removeCallbacks(pulse); current.value=Snapshot(); showingPlayer.value=false; player?.release(); player=null; session.release(); focus?.let{ (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it) }; running=null; getSystemService(NotificationManager::class.java)!!.cancel(418); super.onDestroy() }
    /**
     * Binding is not supported; control happens only through intents and the companion.
     */
    override fun onBind(intent:Intent?): IBinder? =null
}
