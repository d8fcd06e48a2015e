/*
 * Checks how a call is read and written: CallPayload.extract over push data maps,
 * IncomingCall.fromJson over JSON objects, the writeTo and readFrom round trip through Intent
 * extras, and answerPath. The tests run under Robolectric because Intent and org.json need the
 * Android runtime. Each test builds its own inputs, and no state is shared between them.
 */
package ai.melneria.calls

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire rules of a call: the push payload, its JSON, the Intent extras and the answer path. */
@RunWith(RobolectricTestRunner::class)
class CallPayloadTest {
    /**
     * Returns null when fromJson rejects the object, which the assertions below rely on.
     */
    private fun json(s: String) = IncomingCall.fromJson(JSONObject(s))

    @Test
    fun extractFindsTheCallNestedFlatOrInBody() {
        // The call may sit nested under a second melneriaCall key or flat at the top level; both
        // give the same callId.
        assertEquals("n", CallPayload.extract(mapOf("melneriaCall" to """{"melneriaCall":{"callId":"n"}}"""))?.callId)
        assertEquals("f", CallPayload.extract(mapOf("melneriaCall" to """{"callId":"f"}"""))?.callId)
        // Unparsable JSON under the key is skipped for body.
        assertEquals("b", CallPayload.extract(mapOf("melneriaCall" to "{", "body" to """{"callId":"b"}"""))?.callId)
        // A body that has a name but no callId yields no call at all.
        assertNull(CallPayload.extract(mapOf("body" to """{"agentName":"Ada"}""")))
    }

    @Test
    fun extractDropsACallExpiringNow() {
        val data = mapOf("body" to """{"callId":"e","expiresAt":1000}""")
        // Expiry is exclusive: an expiresAt equal to now already counts as expired, while one
        // millisecond earlier (999) keeps the call.
        assertNull(CallPayload.extract(data, now = 1000))
        assertEquals(1000L, CallPayload.extract(data, now = 999)?.expiresAtMs)
    }

    @Test
    fun fromJsonReadsEachFormOfExpiry() {
        assertEquals(5L, json("""{"callId":"c","expiresAt":5}""")?.expiresAtMs)
        assertEquals(6L, json("""{"callId":"c","expiresAt":"6"}""")?.expiresAtMs)
        assertEquals(1767225600000L, json("""{"callId":"c","expiresAt":"2026-01-01T00:00:00Z"}""")?.expiresAtMs)
        // The +01:00 offset makes 01:00 local the same instant as the Z case above, so only the
        // .250 fraction adds 250 ms.
        assertEquals(1767225600250L, json("""{"callId":"c","expiresAt":"2026-01-01T01:00:00.250+01:00"}""")?.expiresAtMs)
        // Zero, a boolean, JSON null and unparsable text all leave the expiry unset without
        // rejecting the call.
        for (none in listOf("0", "true", "null", "\"soon\"")) assertNull(json("""{"callId":"c","expiresAt":$none}""")?.expiresAtMs)
    }

    @Test
    fun fromJsonTreatsNullTextAsAbsentAndNeedsACallId() {
        val call = json("""{"callId":"c","agentId":null,"label":"null","agentName":""}""")!!
        // JSON null and the text null both become null, and an empty agentName falls back to the
        // default name.
        assertEquals(IncomingCall("c", null, "Melneria", null, null, null), call)
        // A callId of only whitespace counts as missing, whatever else the object holds.
        assertNull(json("""{"callId":" ","agentName":"Ada"}"""))
        assertEquals("Melneria", json("""{"callId":"c","agentName":null}""")?.agentName)
        assertNull(json("""{"callId":null,"agentName":"Ada"}"""))
    }

    @Test
    fun intentExtrasRoundTripAndNeedACallId() {
        val call = IncomingCall("c", "a", "Ada", "Support", "https://x/a.png", 42L)
        assertEquals(call, IncomingCall.readFrom(call.writeTo(Intent())))
        // readFrom rejects an empty callId, so a call that cannot be shown never survives the
        // round trip.
        assertNull(IncomingCall.readFrom(call.copy(callId = "").writeTo(Intent())))
    }

    @Test
    fun answerPathGoesToTheAgentOrToAria() {
        // With an agentId, the path goes to that agent. The callId becomes ring, values are
        // form-encoded (a space becomes +, & becomes %26), and answered=1 comes last. Without an
        // agentId, only the callId is carried.
        assertEquals("/agents/x?ring=a+b&label=Sup%26port&answered=1", IncomingCall("a b", "x", "Ada", "Sup&port", null, null).answerPath())
        assertEquals("/aria?callId=c1", IncomingCall("c1", null, "Ada", "Support", null, null).answerPath())
    }
}
