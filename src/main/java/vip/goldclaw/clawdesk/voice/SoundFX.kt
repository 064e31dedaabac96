package vip.goldclaw.clawdesk.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.recording.LiveRecorder

/** Tiny UI sound effects synthesized on-device, no asset files. Muted Prefs.soundEnabled
 *  silences them; a live recording also mutes them so a send/cancel blip can never bleed
 *  into the mic take. */
object SoundFX {
    /**
     * send rises from 880 to 1320 Hz over 0.13 s. cancel falls from 660 to 440 Hz over 0.15 s.
     */
    fun send() = play(listOf(880.0 to 0.055, 1320.0 to 0.075), volume = 0.35f)
    fun cancel() = play(listOf(660.0 to 0.060, 440.0 to 0.090), volume = 0.30f)

    private fun play(tones: List<Pair<Double, Double>>, volume: Float) {
        if (!Prefs.soundEnabled) return
        // Checked only at the call; a recording that starts mid-blip doesn't stop it.
        if (LiveRecorder.isActive) return
        // A separate thread keeps the sleep below off the caller. As a daemon it never keeps the
        // process alive.
        Thread {
            try {
                val pcm = synth(tones, volume)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.size * 2)
                    .build()
                try {
                    // In static mode all data is written before play starts.
                    track.write(pcm, 0, pcm.size)
                    track.play()
                    val totalSec = tones.sumOf { it.second }
                    // Releasing before playback ends would cut the tone off. The sleep covers the
                    // clip plus a 120 ms margin; for send that is 130 + 120 = 250 ms.
                    Thread.sleep((totalSec * 1000).toLong() + 120)
                } finally {
                    // Always release the native handle, even if write/play threw or the
                    // thread was interrupted mid-sleep.
                    try { track.stop() } catch (_: Throwable) {}
                    track.release()
                }
            } catch (_: Throwable) {
                // Audio FX must never crash the app.
            }
        }.apply { isDaemon = true; name = "SoundFX" }.start()
    }

    private fun synth(tones: List<Pair<Double, Double>>, volume: Float): ShortArray {
        val out = ArrayList<Short>()
        for ((freq, dur) in tones) {
            // 0.055 s × 44100 gives 2425 samples.
            val n = (dur * RATE).toInt()
            // ~6 ms fade (or half the tone, whichever smaller) so there's no click.
            val fade = minOf(264, n / 2).coerceAtLeast(1)
            for (i in 0 until n) {
                val env = when {
                    i < fade -> i.toDouble() / fade
                    i > n - fade -> (n - i).toDouble() / fade
                    else -> 1.0
                }
                // Phase restarts at zero for each tone, and the fade hides the jump between them.
                val s = Math.sin(2 * Math.PI * freq * i / RATE) * env * volume
                // Volume at or below 1 keeps s within ±1, so the Short can't overflow. At 0.35 the
                // peak is about 11468.
                out.add((s * Short.MAX_VALUE).toInt().toShort())
            }
        }
        return out.toShortArray()
    }

    private const val RATE = 44100
}
