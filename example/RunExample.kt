// The start: does the Expo host's part for one incoming call, under Robolectric (see README).
package example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host loads the module that expo-module.config.json names.
        val config = JSONObject(File("expo-module.config.json").readText())
        // Only the first entry of android.modules is loaded, and it must name a Module class with
        // a no-argument constructor, or the reflective construction below throws.
        val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
        val host = AppContext(app)
        val events = mutableListOf<String>()
        // Each event is recorded as its name plus the body's callId, or the text null when the
        // event carries no body.
        host.addEventListener { name, body -> events += "$name ${body?.getString("callId")}" }
        // install sets the module's appContext, builds its definition and runs OnCreate before any
        // function is called.
        val module = host.install(Class.forName(className).getDeclaredConstructor().newInstance() as Module)
        // The module tests expect this hook to mark the app as visible in MelneriaCallStore.
        module.run("OnActivityEntersForeground")

        // The call comes from the call system property as one JSON object; without it, a default
        // call with id c1 is used.
        val json = JSONObject(System.getProperty("call") ?: """{"callId":"c1","agentId":"ada","agentName":"Ada","label":"Support"}""")
        // JSONObject.NULL becomes Kotlin null, so the module sees a JSON null as a missing value
        // rather than as a sentinel object.
        val call = json.keys().asSequence().associateWith { json.opt(it).takeUnless { v -> v == JSONObject.NULL } }
        // With true, the notification is posted as well as the ring; with false, the module tests
        // expect only the ringer to start.
        println("presentIncomingCall($call, true) -> ${module.call("presentIncomingCall", call, true)}")

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in posted) {
            println(
                "notification: title=${n.extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${n.extras.getCharSequence(Notification.EXTRA_TEXT)} actions=${n.actions?.map { it.title }}",
            )
        }
        // The system presses Answer: it sends the PendingIntent and starts the activity it names.
        posted.firstOrNull()?.actions?.firstOrNull { it.title.toString() == "Answer" }?.actionIntent?.send()
        // Sending the Answer PendingIntent only records an activity start, so the started intent
        // is taken here and its activity is built through create, start and resume. Its onCreate
        // then handles the ANSWER action. If nothing was started, this step is skipped.
        shadowOf(app).nextStartedActivity?.let { started ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
        }
        println("events: $events")
        // The answer recorded by the call screen is handed over once; a second call would return
        // null.
        println("consumeAnsweredCall() -> ${module.call("consumeAnsweredCall")}")
    }
}
