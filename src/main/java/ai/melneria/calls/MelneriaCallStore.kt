package ai.melneria.calls

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide call state shared by the module, the call screen and the push service, and the
 * events they send to JS through the registered listeners.
 */
object MelneriaCallStore {

    /** Gets each event ("answered", "declined", "busy", "whileOpen") with its call. */
    fun interface Listener {
        fun onEvent(event: String, call: IncomingCall)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Whether the app is in the foreground. */
    @Volatile var appVisible = false
        private set

    /** Whether a call is in progress, and which. */
    @Volatile var callActive = false
        private set
    @Volatile var activeCallId: String? = null
        private set

    /** Epoch ms of the last ring that could not use the full-screen intent; 0 = never. */
    @Volatile var lastDowngradeAt = 0L
        private set

    private var pendingAnswer: IncomingCall? = null

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun setAppVisible(visible: Boolean) {
        appVisible = visible
    }

    fun setCallActive(active: Boolean, callId: String?) {
        callActive = active
        activeCallId = if (active) callId else null
    }

    fun noteDowngrade() {
        lastDowngradeAt = System.currentTimeMillis()
    }

    /** The call screen's answer: kept until the app takes it with [consumeAnswer]. */
    fun answer(call: IncomingCall) {
        synchronized(this) { pendingAnswer = call }
        send("answered", call)
    }

    fun decline(call: IncomingCall) = send("declined", call)

    /** The pending answered call, once; null when none. */
    @Synchronized
    fun consumeAnswer(): IncomingCall? = pendingAnswer.also { pendingAnswer = null }

    /** Calls every listener registered at this moment. */
    fun send(event: String, call: IncomingCall) {
        listeners.forEach { it.onEvent(event, call) }
    }
}
