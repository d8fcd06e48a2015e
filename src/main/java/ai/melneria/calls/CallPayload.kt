package ai.melneria.calls

import org.json.JSONObject

/**
 * Extracts the incoming-call payload from a FCM data message.
 *
 * It is pure logic over a `Map`, so it can be tested without booting Expo,
 * Android or a push token.
 *
 * The JSON is read from the [KEY] field or from `body`, and the call inside it
 * can arrive in two shapes:
 *  - nested under the [KEY] key;
 *  - flat, with `callId` at the top level.
 *
 * Calls whose `expiresAtMs` has passed are dropped.
 */
object CallPayload {
    const val KEY = "melneriaCall"

    fun extract(data: Map<String, String>, now: Long = System.currentTimeMillis()): IncomingCall? {
        val call = firstCall(data) ?: return null
        val expiresAt = call.expiresAtMs
        // Null never expires; expiry equal to now counts as passed, e.g. expiresAtMs 1000 at now
        // 1000 is dropped.
        if (expiresAt != null && expiresAt <= now) return null
        return call
    }

    private fun firstCall(data: Map<String, String>): IncomingCall? {
        // The KEY field is tried before body; unparsable JSON is skipped and the first usable call
        // wins.
        for (raw in listOfNotNull(data[KEY], data["body"])) {
            val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            val nested = parsed.optJSONObject(KEY)
            val call = IncomingCall.fromJson(nested)
                ?: if (nested == null && parsed.has("callId")) IncomingCall.fromJson(parsed) else null
            if (call != null) return call
        }
        return null
    }
}
