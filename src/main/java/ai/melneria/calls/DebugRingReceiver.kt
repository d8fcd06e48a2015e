package ai.melneria.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import org.json.JSONObject

/**
 * Rings a DETERMINISTIC incoming call, with no backend, no FCM and no active agent.
 *
 * It reads the payload via [IncomingCall.fromJson], nested or flat, or falls back
 * to plain intent extras.
 *
 * Does nothing unless the app is debuggable.
 */
class DebugRingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Release builds ignore the broadcast entirely.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return

        // Plain extras are only used when the payload extra is missing or yields no call.
        val call = fromPayload(intent) ?: fromExtras(intent)
        if (call == null) {
            Log.w(TAG, "DEBUG_RING with no usable payload")
            return
        }

        Log.i(TAG, "DEBUG_RING -> ringing for ${call.agentName}")
        CallNotifier.ring(context.applicationContext, call)
    }

    private fun fromPayload(intent: Intent): IncomingCall? {
        val raw = intent.getStringExtra("payload") ?: return null
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Nested or flat.
        return IncomingCall.fromJson(root.optJSONObject(CallPayload.KEY) ?: root)
    }

    private fun fromExtras(intent: Intent): IncomingCall? {
        // callId is required; the name defaults to "Melneria" and the call never expires.
        val callId = intent.getStringExtra("callId") ?: return null
        return IncomingCall(
            callId = callId,
            agentId = intent.getStringExtra("agentId"),
            agentName = intent.getStringExtra("agentName") ?: "Melneria",
            label = intent.getStringExtra("label"),
            avatarUrl = intent.getStringExtra("avatarUrl"),
            expiresAtMs = null,
        )
    }

    private companion object {
        const val TAG = "MelneriaCall"
    }
}
