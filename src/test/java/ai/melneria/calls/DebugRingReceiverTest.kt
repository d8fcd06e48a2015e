/*
 * Drives DebugRingReceiver with a DEBUG_RING broadcast and reads back the titles of the
 * notifications it posted. receive sets or clears the app's debuggable flag before each broadcast
 * and cancels the ring notification afterwards, so every call starts with nothing posted. The
 * tests cover both payload shapes, a fallback to plain extras, a non-debuggable build, and input
 * with no usable call.
 */
package ai.melneria.calls

import android.app.Notification
import android.content.Intent
import android.content.pm.ApplicationInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugRingReceiverTest {
    private val host = Host()

    @After
    fun close() = host.close()

    private fun receive(debuggable: Boolean = true, build: Intent.() -> Unit): List<String> {
        val info = host.app.applicationInfo
        // The flag is changed on the shared application's info object, so each receive sets it
        // explicitly in both directions.
        info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        DebugRingReceiver().onReceive(host.app, Intent("ai.melneria.calls.DEBUG_RING").apply(build))
        // The titles are read first and the notification is cancelled afterwards, so the next
        // receive sees only its own ring.
        return host.notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
            .also { CallNotifier.cancel(host.app) }
    }

    @Test
    fun aDebugBroadcastRings() {
        assertEquals(listOf("Nested"), receive { putExtra("payload", """{"melneriaCall":{"callId":"d1","agentName":"Nested"}}""") })
        assertEquals(listOf("Flat"), receive { putExtra("payload", """{"callId":"d2","agentName":"Flat"}""") })
        // A payload with no call falls back to the plain extras.
        assertEquals(listOf("Melneria"), receive { putExtra("payload", "{}"); putExtra("callId", "d3") })
    }

    @Test
    fun aReleaseBuildIgnoresIt() {
        assertTrue(receive(debuggable = false) { putExtra("callId", "d4") }.isEmpty())
    }

    @Test
    fun noUsableCallRingsNothing() {
        // The payload is not JSON and there is no callId extra, so neither a notification nor the
        // ringer may start.
        assertTrue(receive { putExtra("payload", "not json"); putExtra("agentName", "Ada") }.isEmpty())
        assertTrue(!Ringer.isRinging())
    }
}
