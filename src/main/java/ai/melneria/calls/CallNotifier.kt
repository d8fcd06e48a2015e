package ai.melneria.calls

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Shows the incoming-call screen on Android — notification, ringtone and full
 * screen intent — mirroring how a system call looks and behaves.
 */
internal object CallNotifier {

    private const val TAG = "MelneriaCall"

    /** Channel for incoming agent calls, with the default ringtone and vibration. */
    const val CHANNEL_ID = "melneria-call"

    /** Channel for the incoming-call screen. Kept SILENT because [Ringer] plays the sound. */
    const val RING_CHANNEL_ID = "melneria-ring"

    /**
     * One fixed id for every call, so a new ring replaces the current one and cancel removes
     * whichever is showing.
     */
    private const val NOTIFICATION_ID = 2577

    /** How long the ring notification stays up before it times out. */
    const val RING_TIMEOUT_MS = 45_000L

    /** Idempotent: each channel is only created if it does not exist yet.
     *  `createNotificationChannel` does NOT overwrite the settings of a channel
     *  that already exists. */
    fun ensureChannel(context: Context) {
        // Channels only exist from Android 8 on; below that, the builder settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Incoming agent calls", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "When an agent rings you, like a phone call."
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    enableVibration(true)
                    // Starts at once, then 700 ms on, 700 ms off, 700 ms on, 700 ms off.
                    vibrationPattern = longArrayOf(0L, 700L, 700L, 700L, 700L)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    setShowBadge(false)
                },
            )
        }

        if (manager.getNotificationChannel(RING_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(RING_CHANNEL_ID, "Ringing", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "The incoming-call screen. The ringtone is played by the app itself."
                    // Channel sound cannot be changed after creation, so this channel has to be
                    // silent from the first install.
                    setSound(null, null) // the sound is played by the app
                    enableVibration(false)
                    enableLights(true)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    setShowBadge(false)
                    setBypassDnd(false)
                },
            )
        }
    }

    /** Android 14+: the permission to use the full-screen intent (what makes the
     *  incoming-call screen pop up and take over the screen). If it is not granted,
     *  the notification degrades to a heads-up; [fullScreenIntentSettings] leads to
     *  the settings screen. Below Android 14 it is always available. */
    fun canUseFullScreenIntent(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // Fails closed, unlike the battery and overlay checks: if the state cannot be read, the
        // ring is treated as a downgrade.
        return runCatching { manager.canUseFullScreenIntent() }.getOrDefault(false)
    }

    /** Whether the app can post notifications at all. Without it nothing is shown. */
    fun notificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Whether the app is already exempt from battery optimizations.
     *
     *  Fails-open on purpose: if the state cannot be read the answer is "true", so that
     *  this never invents a warning about something that might be working perfectly. */
    fun batteryUnrestricted(context: Context): Boolean {
        val manager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return runCatching { manager.isIgnoringBatteryOptimizations(context.packageName) }
            .getOrDefault(true)
    }

    /** "Display over other apps".
     *
     *  Fails-open for the same reason as [batteryUnrestricted]: if it cannot be read,
     *  this says "true". */
    fun canDrawOverlays(context: Context): Boolean =
        runCatching { Settings.canDrawOverlays(context) }.getOrDefault(true)

    /**
     * The system settings screen for each permission.
     *
     * Each intent is the most specific one for the permission; anything unknown or
     * unavailable on this SDK falls back to the app's details screen.
     */
    fun settingsIntent(context: Context, kind: String): Intent? {
        val packageUri = Uri.parse("package:${context.packageName}")
        // Unknown kinds, and kinds unavailable on this SDK, fall through to the app details
        // screen, so the result is never null.
        val intent = when (kind) {
            // "Display over other apps", straight to this app.
            "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(packageUri)
            // Full-screen intent permission, only from Android 14 on.
            "fullScreen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).setData(packageUri)
            } else {
                null
            }
            // Straight to "don't optimize battery for this app".
            "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(packageUri)
            // The screen listing every app and its battery optimization state.
            "batteryList" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // Notifications for this app.
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This screen takes the package as an extra, not as a data URI.
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                null
            }
            else -> null
        } ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri)

        // Needed because the caller may start this from a non-activity context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Same as [settingsIntent] with `fullScreen`. */
    fun fullScreenIntentSettings(context: Context): Intent? =
        settingsIntent(context, "fullScreen")

    /** Rings. With [notify] = false only the ringer is started and no notification
     *  is posted. Returns whether the notification was actually POSTED (not whether
     *  it would later degrade visually on the device). */
    fun ring(context: Context, call: IncomingCall, notify: Boolean = true): Boolean {
        // On Android 8+ a notification on a channel that does not exist is not shown, so the
        // channels are created first.
        ensureChannel(context)
        // Everything below uses the application context, which outlives the caller's context.
        val appContext = context.applicationContext
        val fullScreenOk = canUseFullScreenIntent(appContext)

        // The device state at ring time, in ONE line, for diagnosing missed rings.
        val keyguardLocked = runCatching {
            appContext.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked
        }.getOrNull()
        val screenInteractive = runCatching {
            (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
        }.getOrNull()
        Log.i(
            TAG,
            "ring call=${call.callId} notify=$notify fullScreenIntent=$fullScreenOk " +
                "keyguardLocked=$keyguardLocked screenOn=$screenInteractive " +
                "battery=${batteryUnrestricted(appContext)} " +
                "overlay=${canDrawOverlays(appContext)} " +
                "sdk=${Build.VERSION.SDK_INT}",
        )

        // Without the full-screen intent the call can only show as a heads-up.
        if (!fullScreenOk) MelneriaCallStore.noteDowngrade()

        // Counts as success although nothing is posted; only the ringer runs.
        if (!notify) {
            Ringer.start(appContext, call.callId)
            return true
        }

        // Each action gets its own action string and request code, so the three PendingIntents
        // never collapse into one.
        val showPending = pending(appContext, call, "ai.melneria.calls.SHOW", 1)
        val answerPending = pending(appContext, call, IncomingCallActivity.ACTION_ANSWER, 2)
        val declinePending = pending(appContext, call, IncomingCallActivity.ACTION_DECLINE, 3)

        val text = ringText(call)

        val builder = NotificationCompat.Builder(appContext, RING_CHANNEL_ID)
            .setSmallIcon(R.drawable.melneria_ic_call)
            .setContentTitle(call.agentName)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(RING_TIMEOUT_MS)
            // No sound and no vibration here: the Ringer plays the ring.
            .setSound(null)
            .setVibrate(null)
            .setSilent(false)
            .setContentIntent(showPending)
            .setFullScreenIntent(showPending, true)

        // CallStyle turns it into the system's call UI (caller + two buttons). If
        // it fails, the plain actions are added instead.
        var fullCallStyle = false
        // CallStyle needs Android 12+. The flag is only set once setStyle has succeeded, so a
        // throw falls back to the plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                val caller = Person.Builder()
                    .setName(call.agentName)
                    .setImportant(true)
                    .build()
                // Argument order is decline first, then answer.
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, answerPending))
                fullCallStyle = true
            }.onFailure { Log.w(TAG, "CallStyle unavailable; plain actions instead", it) }
        }
        if (!fullCallStyle) {
            builder.addAction(R.drawable.melneria_ic_call_end, "Decline", declinePending)
                .addAction(R.drawable.melneria_ic_call, "Answer", answerPending)
        }

        // If posting throws, the ringer is never started and false is returned, so a failed post
        // never leaves a ringtone playing with no screen to stop it.
        return runCatching {
            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, builder.build())
            Ringer.start(appContext, call.callId)
            true
        }.getOrElse {
            Log.e(TAG, "could not post the ring", it)
            false
        }
    }

    /** The line under the caller's name, on the notification and the call screen. Null or blank
     *  label gives "Incoming call"; label "Support" gives "Support — incoming call". */
    fun ringText(call: IncomingCall): String =
        if (call.label.isNullOrBlank()) "Incoming call" else "${call.label} — incoming call"

    fun cancel(context: Context, reason: String = "cancel") {
        // A failed cancel is swallowed so the ringer is still stopped.
        runCatching { NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID) }
        Ringer.stop(reason)
    }

    private fun pending(context: Context, call: IncomingCall, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            setAction(action)
            // CLEAR_TOP reuses an existing call screen instead of stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_UPDATE_CURRENT lets a later ring replace the extras with the new call;
        // FLAG_IMMUTABLE is mandatory on Android 12+.
        return PendingIntent.getActivity(
            context,
            requestCode,
            call.writeTo(intent),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
