/*
 * Tests Ringer against the device ringer mode, its 45-second timeout and its handling of repeated
 * call ids, and tests the settings intents that CallNotifier.settingsIntent builds. Sound is
 * detected through a log line and vibration through the shadow of the default vibrator. Time is
 * advanced on the main looper, which runs the timeout. stop after each test clears the
 * process-wide ring.
 */
package ai.melneria.calls

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** The ring itself (Ringer) and the settings screens (CallNotifier.settingsIntent). */
@RunWith(RobolectricTestRunner::class)
class RingerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the default vibrator reports whether it is vibrating right now.
     */
    private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    @After
    fun stop() = Ringer.stop("test")

    /** Whether the ring tried to play a sound (Robolectric's player can't play it and logs so). */
    private fun triedSound() = ShadowLog.getLogsForTag("MelneriaCall").any { it.msg == "no ringtone" }

    private fun ringIn(mode: Int) {
        // The mode must be set before start, since the three mode tests expect start to choose
        // sound and vibration from it.
        app.getSystemService(AudioManager::class.java)!!.ringerMode = mode
        Ringer.start(app, "r1")
    }

    @Test
    fun silentModeNeitherPlaysNorVibrates() {
        ringIn(AudioManager.RINGER_MODE_SILENT)
        assertTrue(Ringer.isRinging("r1"))
        assertFalse(triedSound() || vibrator.isVibrating)
    }

    @Test
    fun vibrateModeOnlyVibrates() {
        ringIn(AudioManager.RINGER_MODE_VIBRATE)
        assertTrue(vibrator.isVibrating && !triedSound())
    }

    @Test
    fun normalModePlaysAndVibrates() {
        ringIn(AudioManager.RINGER_MODE_NORMAL)
        assertTrue(vibrator.isVibrating && triedSound())
    }

    @Test
    fun theSameCallKeepsItsRingAndAnotherReplacesIt() {
        ringIn(AudioManager.RINGER_MODE_NORMAL)
        // Thirty seconds of main-looper time pass before the same call id is started again.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        Ringer.start(app, "r1")
        // The first ring's timeout still holds: 15 s more ends it.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        assertFalse(Ringer.isRinging())

        // A different call id replaces the current ring instead of adding a second one.
        Ringer.start(app, "r1")
        Ringer.start(app, "r2")
        assertTrue(Ringer.isRinging("r2") && !Ringer.isRinging("r1"))
    }

    @Test
    fun theRingTimesOutAfter45Seconds() {
        ringIn(AudioManager.RINGER_MODE_VIBRATE)
        // The timeout fires at exactly 45 s and not before, and the vibration stops with it.
        shadowOf(Looper.getMainLooper()).idleFor(44, TimeUnit.SECONDS)
        assertTrue(Ringer.isRinging())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(Ringer.isRinging() || vibrator.isVibrating)
    }

    @Test
    fun settingsIntentNamesEachKindsScreen() {
        val actions = mapOf(
            "overlay" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "fullScreen" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "battery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "batteryList" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "unknown" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )
        for ((kind, action) in actions) {
            val intent = CallNotifier.settingsIntent(app, kind)!!
            // The kind serves as the assertion message. Every intent needs NEW_TASK because it is
            // started from the application context rather than from an activity.
            assertEquals(kind, action, intent.action)
            assertTrue(kind, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // The notification settings intent also names the app through EXTRA_APP_PACKAGE.
        assertEquals(app.packageName, CallNotifier.settingsIntent(app, "notifications")!!.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
