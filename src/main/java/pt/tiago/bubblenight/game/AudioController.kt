/*
 * Plays short game sounds through a SoundPool and short vibrations for a few cues. Audio focus is
 * a transient, duckable request, held only while a cue plays and given back one second after the
 * latest cue. Samples load asynchronously at construction, and a cue stays silent until its
 * load-complete callback has marked it loaded. Losing focus, setActive(false) and release all go
 * through stop. After release the object does nothing.
 */
package pt.tiago.bubblenight.game

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.ConcurrentHashMap
import pt.tiago.bubblenight.R

class AudioController(context: Context) {
    enum class Cue { LAUNCH, BOUNCE, MATCH, DROP, VICTORY, DEFEAT }

    /**
     * Once true, play, stop and release all return at once.
     */
    private var released = false
    private val manager = context.getSystemService(AudioManager::class.java)!!
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    private val pool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build()
    /**
     * Filled by the load-complete listener, and only with samples whose status is 0.
     */
    private val loaded = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Stream ids in play order, oldest first. play keeps this at most four long, the pool's stream
     * limit.
     */
    private val streams = ArrayDeque<Int>()
    private var active = true
    /**
     * A negative focus change is a loss, and it silences everything.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes).setOnAudioFocusChangeListener {
            if (it < 0) stop()
        }.build()
    private val handler = Handler(Looper.getMainLooper())
    private val abandonFocus = Runnable { manager.abandonAudioFocusRequest(focus) }
    /**
     * VibratorManager supplies the vibrator on Android 12 and later. Either way the value may be
     * null, so every use is null-safe.
     */
    private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
    }

    /**
     * Properties initialise in declaration order, so this listener is set before the loads in
     * sounds start, and no completion is missed.
     */
    init {
        pool.setOnLoadCompleteListener { _, sample, status ->
            if (status == 0) loaded += sample
        }
    }

    private val sounds = mapOf(
        Cue.LAUNCH to pool.load(context, R.raw.launch, 1),
        Cue.BOUNCE to pool.load(context, R.raw.bounce, 1),
        Cue.MATCH to pool.load(context, R.raw.match, 1),
        Cue.DROP to pool.load(context, R.raw.drop, 1),
        Cue.VICTORY to pool.load(context, R.raw.victory, 1),
        Cue.DEFEAT to pool.load(context, R.raw.defeat, 1),
    )

    fun play(cue: Cue, sound: Boolean, haptics: Boolean) {
        if (!active || released) return
        if (sound) {
            val id = sounds.getValue(cue)
            if (id in loaded && manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // When four streams are tracked, the oldest is stopped first, so the list stays
                // within the pool's limit.
                if (streams.size >= 4) pool.stop(streams.removeFirst())
                streams.add(pool.play(id, .45f, .45f, 1, 0, 1f))
                // The transient focus is given back once the cue has ended; every cue is under a
                // second.
                handler.removeCallbacks(abandonFocus)
                handler.postDelayed(abandonFocus, 1000L)
            }
        }
        // Only MATCH, DROP and VICTORY vibrate: 28 ms for victory and 12 ms for the others, at
        // amplitude 60.
        if (haptics && cue in setOf(Cue.MATCH, Cue.DROP, Cue.VICTORY)) {
            vibrator?.vibrate(
                VibrationEffect.createOneShot(if (cue == Cue.VICTORY) 28L else 12L, 60)
            )
        }
    }

    fun setActive(value: Boolean) {
        active = value
        // Deactivating stops current output at once. Reactivating resumes nothing, and only later
        // cues play.
        if (!value) stop()
    }

    /**
     * Stops every tracked stream, cancels vibration, drops any pending delayed abandon, and gives
     * focus back right away.
     */
    fun stop() {
        if (released) return
        streams.forEach(pool::stop)
        streams.clear()
        vibrator?.cancel()
        handler.removeCallbacks(abandonFocus)
        manager.abandonAudioFocusRequest(focus)
    }

    fun release() {
        if (released) return
        // stop runs before the pool is released because it still calls into the pool. The flag is
        // set last so that stop is not skipped.
        stop()
        pool.release()
        released = true
    }
}
