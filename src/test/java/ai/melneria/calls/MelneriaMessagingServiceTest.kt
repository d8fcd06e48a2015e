/*
 * Feeds FCM data messages straight into MelneriaMessagingService.onMessageReceived and checks
 * which path each one takes: a ring, a busy event, a whileOpen event, or nothing at all. The store
 * flags that choose the path are set through the installed module's functions and lifecycle hooks.
 * Host.close clears them after each test.
 */
package ai.melneria.calls

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelneriaMessagingServiceTest {
    private val host = Host()
    /**
     * The service is created by Robolectric so that it has a context for the notification it
     * posts.
     */
    private val service = Robolectric.buildService(MelneriaMessagingService::class.java).create().get()

    @After
    fun close() = host.close()

    /**
     * The default expiry lies a minute ahead, so the call is still live; the call sits flat under
     * the melneriaCall key.
     */
    private fun push(expiresAt: Long = System.currentTimeMillis() + 60_000) = service.onMessageReceived(
        RemoteMessage(Bundle().apply { putString("melneriaCall", """{"callId":"p1","agentName":"Ada","expiresAt":$expiresAt}""") }),
    )

    @Test
    fun aDataMessageRings() {
        push()
        assertEquals("Ada", host.notifications.single().extras.getCharSequence("android.title"))
        assertTrue(Ringer.isRinging("p1"))
        // A ring with the app in the background sends nothing to JS.
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun aCallInProgressGivesBusyAndNoRing() {
        host.module.run("OnActivityEntersForeground")
        // An active call takes priority over visibility: busy is sent even though the app is in
        // the foreground.
        host.module.call("setCallActive", true, "c0")
        push()
        assertEquals(listOf("onCallBusy"), host.events.map { it.first })
        assertEquals("p1", host.events.single().second?.getString("callId"))
        assertTrue(host.notifications.isEmpty())
    }

    @Test
    fun anOpenAppGetsTheCallItself() {
        host.module.run("OnActivityEntersForeground")
        push()
        assertEquals(listOf("onCallWhileOpen"), host.events.map { it.first })
        assertTrue(host.notifications.isEmpty())
    }

    @Test
    fun anExpiredCallIsDropped() {
        // An expiresAt of 1000 epoch milliseconds is long past, so the payload is dropped before
        // any ring, notification or event.
        push(expiresAt = 1000)
        assertTrue(host.notifications.isEmpty() && host.events.isEmpty() && !Ringer.isRinging())
    }
}
