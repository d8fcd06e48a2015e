/*
 * Switches the audio system into call mode and back: begin sets communication mode and takes
 * voice-call audio focus, and end gives the focus back and restores normal mode. On API 26 and up,
 * the focus request is kept in a field so that end can abandon that same request. Older versions
 * use one shared listener as the focus key. Both methods are synchronized on the object, so their
 * field updates never interleave.
 */
package ai.melneria.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/** Call audio while a call is in progress: communication mode and voice audio focus. */
object CallAudio {
    private var focus: AudioFocusRequest? = null
    /**
     * Ignores every focus change; it exists only as the key that the deprecated request and
     * abandon calls are paired on.
     */
    private val legacyFocus = AudioManager.OnAudioFocusChangeListener { }

    @Synchronized
    fun begin(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeated begin keeps the first request and does not ask for focus again, so one
            // end releases it.
            if (focus == null) {
                focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .build()
                    .also { am.requestAudioFocus(it) }
            }
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(legacyFocus, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /** Harmless without [begin]. */
    @Synchronized
    fun end(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let { am.abandonAudioFocusRequest(it) }
            focus = null
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(legacyFocus)
        }
        // Normal mode is restored even when no focus was held, which is why end is harmless
        // without begin.
        am.mode = AudioManager.MODE_NORMAL
    }
}
