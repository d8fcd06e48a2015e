package ai.melneria.calls

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Bundle
import expo.modules.kotlin.AppContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module as the stand-in Expo host installs it (OnCreate run), and the events it sends to JS. */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, Bundle?>>()
    val appContext = AppContext(app).apply { addEventListener { name, body -> events += name to body } }
    val module = appContext.install(MelneriaCallsModule())

    val notificationManager: NotificationManager = app.getSystemService(NotificationManager::class.java)!!
    val audio: AudioManager = app.getSystemService(AudioManager::class.java)!!

    val notifications: List<Notification>
        get() = shadowOf(notificationManager).allNotifications

    /** Ends the module and leaves the process-wide state as a new process has it. */
    fun close() {
        module.run("OnDestroy")
        Ringer.stop("test")
        MelneriaCallStore.setCallActive(false, null)
        MelneriaCallStore.consumeAnswer()
    }
}

fun call(label: String? = null) = IncomingCall("c1", "ada", "Ada", label, null, null)
