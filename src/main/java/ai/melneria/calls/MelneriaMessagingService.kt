package ai.melneria.calls

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** The push entry: an FCM data message carrying a call rings, unless the app can take it itself. */
class MelneriaMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Unusable or expired: nothing.
        val call = CallPayload.extract(message.data) ?: return
        when {
            MelneriaCallStore.callActive -> MelneriaCallStore.send("busy", call)
            // The open app shows the call itself.
            MelneriaCallStore.appVisible -> MelneriaCallStore.send("whileOpen", call)
            else -> CallNotifier.ring(this, call)
        }
    }
}
