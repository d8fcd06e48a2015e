/*
 * Incoming-call screen: every intent, whether first or new, goes through handle. handle reads the
 * call from the extras and then answers, declines, or shows a view whose buttons do one of the
 * two. Answer and decline both cancel the ring notification first and then report to
 * MelneriaCallStore, whose listeners forward the event. Answer also stores the call for the app to
 * collect and opens the app's launcher activity. Every path except show finishes the screen.
 */
package ai.melneria.calls

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

/**
 * The call screen, opened by the ring notification's SHOW, ANSWER and DECLINE PendingIntents
 * (see [CallNotifier]). Shown over the lock screen; one screen is reused for a new intent.
 */
class IncomingCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 8.1 the manifest's showWhenLocked and turnScreenOn do this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent from now on, instead of the one the
        // screen was created with.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // An intent without a readable call, such as one with a blank callId in the tests, closes
        // the screen and does nothing else.
        val call = IncomingCall.readFrom(intent) ?: return finish()
        when (intent?.action) {
            ACTION_ANSWER -> answer(call)
            ACTION_DECLINE -> decline(call)
            else -> show(call)
        }
    }

    private fun show(call: IncomingCall) {
        setContentView(R.layout.melneria_incoming_call)
        findViewById<TextView>(R.id.melneria_call_name)!!.text = call.agentName
        findViewById<TextView>(R.id.melneria_call_label)!!.text = CallNotifier.ringText(call)
        findViewById<Button>(R.id.melneria_call_answer)!!.setOnClickListener { answer(call) }
        findViewById<Button>(R.id.melneria_call_decline)!!.setOnClickListener { decline(call) }
    }

    private fun answer(call: IncomingCall) {
        CallNotifier.cancel(this, "answered")
        MelneriaCallStore.answer(call)
        // With no launcher activity, nothing opens, but the answer is still recorded and the
        // screen still closes.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    private fun decline(call: IncomingCall) {
        CallNotifier.cancel(this, "declined")
        MelneriaCallStore.decline(call)
        finish()
    }

    internal companion object {
        const val ACTION_ANSWER = "ai.melneria.calls.ANSWER"
        const val ACTION_DECLINE = "ai.melneria.calls.DECLINE"
    }
}
