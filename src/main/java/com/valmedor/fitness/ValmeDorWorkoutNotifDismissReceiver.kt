/*
 * Handles two broadcasts for the workout notification, both keyed on the same
 * valmedor_workout_notif preferences. The dismiss action records the active workout id as
 * dismissed, cancels the rest alarm and removes the notification. The rest-end alarm re-posts the
 * notification only when the stored active and dismissed ids still allow it.
 */
package com.valmedor.fitness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Dismiss action on the workout notification — hides it and records the active workout
 * as dismissed. The active_workout_id marker itself is left as is.
 * Also handles the rest-end alarm by re-posting the notification with the post-rest title.
 */
class ValmeDorWorkoutNotifDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ValmeDorWorkoutNotifPlugin.ACTION_DISMISS -> {
                val prefs = context.getSharedPreferences(
                    ValmeDorWorkoutNotifPlugin.PREFS_NAME,
                    Context.MODE_PRIVATE,
                )
                val activeId = prefs.getLong(ValmeDorWorkoutNotifPlugin.KEY_ACTIVE_WORKOUT_ID, 0L)
                // An active id of 0 means no workout, so nothing is recorded, but the alarm and
                // notification are still cancelled.
                if (activeId > 0L) {
                    prefs.edit()
                        .putLong(ValmeDorWorkoutNotifPlugin.KEY_DISMISSED_WORKOUT_ID, activeId)
                        .apply()
                }
                // Cancel any pending rest-end alarm so a dismissed workout does not re-pop
                // a "rest is over" notification when the original timer fires.
                ValmeDorWorkoutNotifPlugin.cancelRestEndAlarm(context)
                // Cancel matches by notification id, so only a notification posted with NOTIF_ID
                // is removed.
                NotificationManagerCompat.from(context).cancel(ValmeDorWorkoutNotifPlugin.NOTIF_ID)
            }
            ValmeDorWorkoutNotifPlugin.ACTION_REST_END -> {
                val prefs = context.getSharedPreferences(
                    ValmeDorWorkoutNotifPlugin.PREFS_NAME,
                    Context.MODE_PRIVATE,
                )
                val firedFor = intent.getLongExtra(ValmeDorWorkoutNotifPlugin.EXTRA_WORKOUT_ID, 0L)
                val activeId = prefs.getLong(ValmeDorWorkoutNotifPlugin.KEY_ACTIVE_WORKOUT_ID, 0L)
                val dismissedId = prefs.getLong(ValmeDorWorkoutNotifPlugin.KEY_DISMISSED_WORKOUT_ID, 0L)

                // Skip if the workout has since ended, the alarm was for a different
                // workout, or the user dismissed the workout notification.
                val stillActive = activeId > 0 && (firedFor <= 0L || firedFor == activeId)
                val notDismissed = dismissedId != activeId
                if (!stillActive || !notDismissed) return
                // Without notification permission, the alarm is dropped silently.
                if (!ValmeDorWorkoutNotifPlugin.hasPostPermission(context)) return

                // With no stored post-rest title nothing is re-posted, while the other fields fall
                // back to empty strings or zero.
                val title = prefs.getString(ValmeDorWorkoutNotifPlugin.KEY_POST_REST_TITLE, null) ?: return
                val body = prefs.getString(ValmeDorWorkoutNotifPlugin.KEY_BODY, "") ?: ""
                val subText = prefs.getString(ValmeDorWorkoutNotifPlugin.KEY_SUB_TEXT, "") ?: ""
                val completed = prefs.getInt(ValmeDorWorkoutNotifPlugin.KEY_COMPLETED_SETS, 0)
                val total = prefs.getInt(ValmeDorWorkoutNotifPlugin.KEY_TOTAL_SETS, 0)

                ValmeDorWorkoutNotifPlugin.postNotification(
                    context, title, body, subText, completed, total, 0L,
                )
            }
        }
    }
}
