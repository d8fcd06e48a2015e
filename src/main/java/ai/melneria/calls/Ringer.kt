/*
 * Plays the default ringtone and vibration for one call at a time and holds a partial wake lock
 * while it rings. start runs under the object's monitor and tears down any earlier ring through
 * stopLocked. It then sets up audio, vibration, the wake lock and a main-thread timeout that later
 * calls stop. stop and the timeout share stopLocked, which clears ringingCallId first and then
 * releases each held resource, so repeated stops do nothing. ringingCallId is volatile so
 * isRinging can read it without taking the lock.
 */
package ai.melneria.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Device ringtone + vibration while a call rings. Idempotent per callId; a
 * different callId replaces the current ring. Stops on request or on timeout.
 * Respects ringer mode (silent → nothing; vibrate → vibrate only).
 */
object Ringer {
    private const val TAG = "MelneriaCall"
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a ring is active. Only start and stopLocked write it, both under the
     * lock.
     */
    @Volatile var ringingCallId: String? = null
        private set
    /**
     * Posted on the main looper, so the timeout stop runs on the main thread and still takes the
     * lock through stop.
     */
    private val timeout = Runnable { stop("timeout") }

    /**
     * With no argument it tells whether any call rings; with an id, only whether that call does.
     */
    fun isRinging(callId: String? = null): Boolean =
        ringingCallId != null && (callId == null || callId == ringingCallId)

    @Synchronized
    fun start(context: Context, callId: String) {
        // A repeat start for the ringing call also leaves the pending timeout unchanged, so it
        // does not extend the ring.
        if (ringingCallId == callId) return // idempotent per callId
        // Releases the previous call's player, vibration and wake lock before they are replaced.
        // It does nothing when no call is ringing.
        stopLocked("replaced")
        ringingCallId = callId
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Without an AudioManager the mode is taken as normal, so both sound and vibration are
        // tried.
        val mode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        Log.i(TAG, "ringer start call=$callId ringerMode=$mode")
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                val uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                // Held before setup, so a player that fails to prepare is still released in stopLocked.
                player = MediaPlayer()
                player?.apply {
                    setDataSource(app, uri)
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    // Looping keeps the tone going until stopLocked, so the ring length is set by
                    // the timeout and not by the sound.
                    isLooping = true
                    prepare()
                    start()
                }
            } catch (t: Throwable) {
                // A ringtone failure still lets vibration, the wake lock and the timeout be set
                // up.
                Log.w(TAG, "no ringtone", t)
            }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            try {
                vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (app.getSystemService(VibratorManager::class.java))?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                // Off 0 ms, then on 700, off 700, on 700, off 700. Repeat index 0 loops the whole
                // pattern until cancel.
                val pattern = longArrayOf(0, 700, 700, 700, 700)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(pattern, 0)
                }
            } catch (_: Throwable) { }
        }
        // Keep the CPU awake while ringing; the 50s cap outlasts the 45s timeout.
        try {
            val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
            wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melneria:ring")?.apply {
                // Not reference counted, so one release in stopLocked frees it. The timed acquire
                // lets it go on its own if no stop comes.
                setReferenceCounted(false)
                acquire(50000L)
            }
        } catch (_: Throwable) { }
        // Removing first leaves at most one pending timeout.
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, CallNotifier.RING_TIMEOUT_MS) // ringing safety valve
    }

    @Synchronized
    fun stop(reason: String) = stopLocked(reason)

    private fun stopLocked(reason: String) {
        // The early return makes repeated stops do nothing, such as a timeout after a manual stop.
        val id = ringingCallId ?: return
        Log.i(TAG, "ringer stop call=$id reason=$reason")
        // Cleared before teardown so isRinging reports false at once.
        ringingCallId = null
        main.removeCallbacks(timeout)
        // Each teardown step is wrapped on its own so one failure does not skip the rest.
        try { player?.stop() } catch (_: Throwable) { }
        try { player?.release() } catch (_: Throwable) { }
        player = null
        try { vibrator?.cancel() } catch (_: Throwable) { }
        vibrator = null
        // isHeld is checked because the lock may already have lapsed after its timed acquire.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) { }
        wakeLock = null
    }
}
