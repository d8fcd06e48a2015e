/*
 * Calls MelneriaCallsModule through the definition that Host installed and checks what each
 * function does to notifications, the ringer, audio mode, the store and the JS events. Functions
 * are invoked by name through call, and lifecycle hooks through run. The last test drops the React
 * context to check that calls then fail. Host.close runs OnDestroy and resets the store after each
 * test, so no ring, answer or active call leaks into the next one.
 */
package ai.melneria.calls

import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelneriaCallsModuleTest {
    private val host = Host()
    /**
     * This is the definition install returned, so OnCreate has already run by the time a test
     * starts.
     */
    private val module = host.module

    @After
    fun close() = host.close()

    @Test
    fun getRingCapabilityReportsTheDowngradeOfARing() {
        val before = System.currentTimeMillis()
        // The true argument posts the notification, and the test expects this to record the
        // downgrade time.
        module.call("presentIncomingCall", mapOf("callId" to "c1"), true)
        val capability = module.call("getRingCapability") as Map<*, *>
        // Robolectric grants no full-screen intent at sdk 35, so the ring was a downgrade.
        assertEquals(false, capability["fullScreen"])
        assertEquals(true, capability["notifications"])
        assertEquals(35, capability["sdk"])
        // downgradedAt comes back as a Double of epoch milliseconds, no earlier than the time read
        // before the ring.
        assertTrue(capability["downgradedAt"] as Double >= before)
        // The map holds exactly these seven keys and no others.
        assertEquals(setOf("fullScreen", "notifications", "battery", "overlay", "downgradedAt", "sdk", "manufacturer"), capability.keys)
    }

    @Test
    fun openRingSettingsStartsTheScreenOrItsFallback() {
        // Until checkActivities(true), Robolectric starts any intent, so the overlay screen opens
        // with the app's package URI.
        assertEquals(true, module.call("openRingSettings", "overlay"))
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        assertEquals("package:${host.app.packageName}", started.dataString)

        // Only resolvable screens start: battery's own fails, so the battery list opens instead.
        shadowOf(host.app).checkActivities(true)
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Only the battery list intent is made resolvable, so it is the one that is expected to
        // open.
        shadowOf(host.app.packageManager).addResolveInfoForIntent(
            list,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Battery" } },
        )
        assertEquals(true, module.call("openRingSettings", "battery"))
        assertEquals(list.action, shadowOf(host.app).nextStartedActivity.action)
        // Neither the notification screen nor the app page resolves.
        assertEquals(false, module.call("openRingSettings", "notifications"))
    }

    @Test
    fun presentIncomingCallPostsTheCallAndRings() {
        // A null ring argument still posts the notification.
        val posted = module.call("presentIncomingCall", mapOf("callId" to "c1", "agentName" to "Ada", "label" to "Support"), null)
        assertEquals(true, posted)
        val n = host.notifications.single()
        assertEquals("Ada", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Support — incoming call", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        // Decline comes before Answer in the action list.
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })
        assertEquals(CallNotifier.RING_CHANNEL_ID, n.channelId)
        // The full-screen PendingIntent opens the call screen.
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component?.className)
        assertTrue(Ringer.isRinging("c1"))
    }

    @Test
    fun presentIncomingCallWithoutRingOnlyStartsTheRinger() {
        // false skips the notification but still starts the ringer for c2.
        assertEquals(true, module.call("presentIncomingCall", mapOf("callId" to "c2"), false))
        assertTrue(host.notifications.isEmpty())
        assertTrue(Ringer.isRinging("c2"))
    }

    @Test
    fun dismissIncomingCallRemovesTheCallAndStopsTheRing() {
        module.call("presentIncomingCall", mapOf("callId" to "c1"), true)
        // dismissIncomingCall takes no callId; it clears the posted notification and stops the
        // ring.
        assertEquals(true, module.call("dismissIncomingCall"))
        assertTrue(host.notifications.isEmpty())
        assertFalse(Ringer.isRinging())
    }

    @Test
    fun setCallActiveRecordsTheCallAndSwitchesCallAudio() {
        val audio = host.audio
        // setCallActive also drives call audio: the mode goes to communication and later back to
        // normal.
        module.call("setCallActive", true, "c1")
        assertTrue(MelneriaCallStore.callActive)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        module.call("setCallActive", false, null)
        assertFalse(MelneriaCallStore.callActive)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun consumeAnsweredCallGivesThePendingAnswerOnce() {
        MelneriaCallStore.answer(call(label = "Support"))
        // The answer comes back as a map holding the callId and the path for the app to open.
        val answered = module.call("consumeAnsweredCall") as Map<*, *>
        assertEquals("c1", answered["callId"])
        assertEquals("/agents/ada?ring=c1&label=Support&answered=1", answered["path"])
        // The answer is consumed by the first read.
        assertNull(module.call("consumeAnsweredCall"))
    }

    @Test
    fun storeEventsReachJsUnderTheirNames() {
        // Each store event maps to its own JS event name, and an unknown name such as other is
        // sent as onCallDeclined.
        for (event in listOf("answered", "declined", "busy", "whileOpen", "other")) MelneriaCallStore.send(event, call())
        assertEquals(
            listOf("onCallAnswered", "onCallDeclined", "onCallBusy", "onCallWhileOpen", "onCallDeclined"),
            host.events.map { it.first },
        )
        // The answered event's body carries the answer path; with no label, the query has no label
        // parameter.
        assertEquals("/agents/ada?ring=c1&answered=1", host.events[0].second?.getString("path"))
    }

    @Test
    fun lifecycleCreatesChannelsTracksVisibilityAndEndsOnDestroy() {
        val manager = host.notificationManager
        // OnCreate has created both notification channels.
        assertNotNull(manager.getNotificationChannel(CallNotifier.CHANNEL_ID))
        assertNotNull(manager.getNotificationChannel(CallNotifier.RING_CHANNEL_ID))
        module.run("OnActivityEntersForeground")
        assertTrue(MelneriaCallStore.appVisible)
        module.run("OnActivityEntersBackground")
        assertFalse(MelneriaCallStore.appVisible)

        module.run("OnActivityEntersForeground")
        module.call("setCallActive", true, "c1")
        // OnDestroy clears visibility, ends call audio and detaches the store listener, so the
        // decline below never reaches JS.
        module.run("OnDestroy")
        assertFalse(MelneriaCallStore.appVisible)
        assertEquals(AudioManager.MODE_NORMAL, host.audio.mode)
        MelneriaCallStore.send("declined", call())
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun callsFailOnceTheReactContextIsLost() {
        // Once reactContext is null, every function call is expected to throw ReactContextLost.
        host.appContext.reactContext = null
        assertThrows(Exceptions.ReactContextLost::class.java) { module.call("getRingCapability") }
    }
}
