/*
 * Drives IncomingCallActivity through Robolectric with intents built as the ring notification
 * builds them, and checks the effects on the ringer, the posted notifications, the JS events the
 * installed module sends, and the store's pending answer. Most tests ring first, so that the
 * screen's action can be seen to stop the ring. Host.close resets the process-wide state after
 * each test.
 */
package ai.melneria.calls

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val host = Host()

    @After
    fun close() = host.close()

    /**
     * Each screen intent targets the activity explicitly and carries the call in its extras
     * through writeTo.
     */
    private fun intent(action: String, call: IncomingCall = call(label = "Support")) =
        call.writeTo(Intent(host.app, IncomingCallActivity::class.java).setAction(action))

    private fun ring() = CallNotifier.ring(host.app, call(label = "Support"))

    @Test
    fun showBindsTheCallAndItsAnswerButtonAnswers() {
        ring()
        // setup runs create, start and resume, so handle has already run with the SHOW action.
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, intent("ai.melneria.calls.SHOW")).setup().get()
        assertEquals("Ada", activity.findViewById<TextView>(R.id.melneria_call_name)!!.text)
        // The label line is the label followed by the incoming call suffix, as
        // CallNotifier.ringText builds it.
        assertEquals("Support — incoming call", activity.findViewById<TextView>(R.id.melneria_call_label)!!.text)
        assertFalse(activity.isFinishing)

        activity.findViewById<TextView>(R.id.melneria_call_answer)!!.performClick()
        // The module's store listener turns the answered event into onCallAnswered, and it is the
        // only event sent.
        assertEquals(listOf("onCallAnswered"), host.events.map { it.first })
        assertTrue(activity.isFinishing)
        assertFalse(Ringer.isRinging())
    }

    @Test
    fun answerStopsTheRingRecordsTheAnswerAndOpensTheApp() {
        // Robolectric's package manager has no launcher activity by default, so one is added with
        // a MAIN and LAUNCHER filter for getLaunchIntentForPackage to find.
        val launcher = ComponentName(host.app, "ai.melneria.calls.Main")
        shadowOf(host.app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        ring()
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, intent("ai.melneria.calls.ANSWER")).setup().get()
        assertFalse(Ringer.isRinging())
        assertTrue(host.notifications.isEmpty())
        assertEquals(listOf("onCallAnswered"), host.events.map { it.first })
        assertEquals("c1", MelneriaCallStore.consumeAnswer()?.callId)
        // The launch intent found above is the one the screen started.
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declineArrivingAtTheOpenScreenStopsTheRingAndDeclines() {
        ring()
        val controller = Robolectric.buildActivity(IncomingCallActivity::class.java, intent("ai.melneria.calls.SHOW")).setup()
        // newIntent delivers DECLINE to the screen that already exists, through onNewIntent rather
        // than a new instance.
        controller.newIntent(intent("ai.melneria.calls.DECLINE"))
        assertFalse(Ringer.isRinging())
        assertTrue(host.notifications.isEmpty())
        assertEquals(listOf("onCallDeclined"), host.events.map { it.first })
        // A decline leaves no pending answer behind.
        assertEquals(null, MelneriaCallStore.consumeAnswer())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun anIntentWithoutACallClosesTheScreen() {
        // A whitespace callId makes readFrom return null, so the screen finishes during its first
        // create.
        val blank = intent("ai.melneria.calls.SHOW", call().copy(callId = " "))
        assertTrue(Robolectric.buildActivity(IncomingCallActivity::class.java, blank).setup().get().isFinishing)
    }
}
