package ai.melneria.calls

import android.content.Context
import android.os.Build
import android.util.Log
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * React-Native bridge for the incoming-call feature.
 *
 * EVENTS (native -> JS):
 *  - onCallAnswered, onCallWhileOpen, onCallDeclined, onCallBusy
 *
 * METHODS (JS -> native):
 *  - getRingCapability()                : which ring-related permissions/settings are available
 *  - openRingSettings(kind)             : open the settings screen for a capability
 *  - presentIncomingCall(call, ring)    : ring for an incoming call
 *  - dismissIncomingCall()              : cancel the ring
 *  - setCallActive(active, id)          : record call state and begin/end call audio
 *  - consumeAnsweredCall()              : take the pending answered call, if any
 */
class MelneriaCallsModule : Module() {

    /**
     * Any event name other than answered, whileOpen or busy is forwarded to JS as onCallDeclined.
     */
    private val listener = MelneriaCallStore.Listener { event, record ->
        val name = when (event) {
            "answered" -> "onCallAnswered"
            "whileOpen" -> "onCallWhileOpen"
            "busy" -> "onCallBusy"
            else -> "onCallDeclined"
        }
        // A failed send is swallowed so that a missing JS side never makes the store's
        // notification throw.
        runCatching { sendEvent(name, record.toBundle()) }
    }

    /**
     * Re-read on every access and throws ReactContextLost once the React context is gone, so
     * callers inside runCatching fail quietly instead.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("MelneriaCalls")

        Events("onCallAnswered", "onCallDeclined", "onCallWhileOpen", "onCallBusy")

        OnCreate {
            Log.i("MelneriaCall", "MelneriaCalls module created")
            MelneriaCallStore.addListener(listener)
            runCatching { CallNotifier.ensureChannel(context) }
        }
        // Visibility is cleared before the listener is removed, so the store stops treating the
        // app as open.
        OnDestroy {
            MelneriaCallStore.setAppVisible(false)
            MelneriaCallStore.removeListener(listener)
            runCatching { CallAudio.end(context) }
        }
        OnActivityEntersForeground { MelneriaCallStore.setAppVisible(true) }
        OnActivityEntersBackground { MelneriaCallStore.setAppVisible(false) }

        Function("getRingCapability") {
            mapOf(
                "fullScreen" to CallNotifier.canUseFullScreenIntent(context),
                "notifications" to CallNotifier.notificationsEnabled(context),
                "battery" to CallNotifier.batteryUnrestricted(context),
                "overlay" to CallNotifier.canDrawOverlays(context),
                // Time of the last full-screen downgrade recorded by the store.
                "downgradedAt" to MelneriaCallStore.lastDowngradeAt.toDouble(),
                "sdk" to Build.VERSION.SDK_INT,
                "manufacturer" to (Build.MANUFACTURER ?: ""),
            )
        }

        // Opens the settings screen for the given capability and falls back to the
        // app page (or the battery list) when that screen can't be started.
        AsyncFunction("openRingSettings") { kind: String? ->
            val primary = CallNotifier.settingsIntent(context, kind ?: "fullScreen")
                ?: return@AsyncFunction false
            // The fallback runs only when the primary start fails; a null fallback intent trips
            // the `!!` inside runCatching, so the result is false.
            val ok = runCatching { context.startActivity(primary) }.isSuccess
                || runCatching {
                    // Primary screen failed -> open the fallback page instead.
                    val fallbackKind = if (kind == "battery") "batteryList" else "app"
                    context.startActivity(CallNotifier.settingsIntent(context, fallbackKind)!!)
                }.isSuccess
            ok
        }

        AsyncFunction("presentIncomingCall") { record: CallRecord, notify: Boolean? ->
            val call = IncomingCall(
                record.callId,
                record.agentId,
                record.agentName,
                record.label,
                record.avatarUrl,
                null,
            )
            // A null notify means the notification is posted.
            CallNotifier.ring(context, call, notify ?: true)
        }

        AsyncFunction("dismissIncomingCall") {
            CallNotifier.cancel(context, "page")
            true
        }

        // Records the call state and begins or ends call audio via CallAudio.
        AsyncFunction("setCallActive") { active: Boolean, callId: String? ->
            MelneriaCallStore.setCallActive(active, callId)
            if (active) {
                CallAudio.begin(context)
            } else {
                CallAudio.end(context)
            }
            Log.i("MelneriaCall", "call active=$active call=$callId")
            true
        }

        Function("consumeAnsweredCall") {
            // Returns null when no answered call is pending.
            MelneriaCallStore.consumeAnswer()?.toMap()
        }
    }
}
