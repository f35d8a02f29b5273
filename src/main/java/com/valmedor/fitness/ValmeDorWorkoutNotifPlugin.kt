/*
 * Posts and maintains one ongoing workout notification with a set-progress bar and an optional
 * rest countdown, on behalf of JavaScript callers. The update method checks the notification
 * permission and a per-workout dismissed ID in SharedPreferences, then cleans and stores the
 * workout fields. It then posts through postNotification and schedules or cancels a rest-end alarm
 * to match what was shown. The clear method undoes all of this. Every post, alarm and action
 * reuses a fixed notification ID or request code, so each call replaces the earlier one instead of
 * adding another.
 */
package com.valmedor.fitness

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * ValmeDorWorkoutNotifPlugin — Android-native persistent workout lockscreen notif.
 *
 * Bridges Capacitor JS → NotificationManager. The notification is:
 *   • ongoing (not swipe-dismissable)
 *   • lockscreen-visible (VISIBILITY_PUBLIC)
 *   • contains a countdown chronometer when a rest-end epoch is supplied
 *   • reusable — same notif ID updates in place during the workout
 *   • per-workout dismissible — the "Hide" action goes to
 *     ValmeDorWorkoutNotifDismissReceiver; update() calls for a workoutId stored
 *     as dismissed in SharedPreferences are silently skipped until
 *     forceShow=true re-arms it.
 *
 * Uses its own channel (valmedor_active_workout).
 */
@CapacitorPlugin(name = "ValmeDorWorkoutNotif")
class ValmeDorWorkoutNotifPlugin : Plugin() {

  /**
   * Helpers live in the companion so they can be called with only a Context, without a plugin
   * instance.
   */
  companion object {
    const val CHANNEL_ID = "valmedor_active_workout"
    const val REQ_OPEN = 50802
    const val REQ_DISMISS = 50803
    const val REQ_REST_END = 50804
    /**
     * Every post uses this one ID, so a new notify call rewrites the existing notification in
     * place.
     */
    const val NOTIF_ID = 50802

    // SharedPreferences keys — namespaced to avoid collision with other plugins
    const val PREFS_NAME = "valmedor_workout_notif"
    const val KEY_DISMISSED_WORKOUT_ID = "dismissed_workout_id"
    const val KEY_ACTIVE_WORKOUT_ID = "active_workout_id"
    const val KEY_POST_REST_TITLE = "post_rest_title"
    const val KEY_BODY = "body"
    const val KEY_SUB_TEXT = "sub_text"
    const val KEY_COMPLETED_SETS = "completed_sets"
    const val KEY_TOTAL_SETS = "total_sets"

    /**
     * The dismiss and rest-end broadcasts go to the same receiver class, and only these action
     * strings tell them apart.
     */
    const val ACTION_DISMISS = "com.valmedor.fitness.ACTION_DISMISS_WORKOUT_NOTIF"
    const val ACTION_REST_END = "com.valmedor.fitness.ACTION_WORKOUT_REST_END"
    const val EXTRA_WORKOUT_ID = "workout_id"

    fun hasPostPermission(ctx: Context): Boolean {
      // Below API 33 there is no runtime notification permission, so posting counts as allowed.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
      return ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
    }

    fun ensureChannel(ctx: Context) {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return
      // A channel that already exists is left untouched, so changes to the settings below do not
      // reach installs where the channel was already created.
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return

      val ch = NotificationChannel(
        CHANNEL_ID,
        "Active Workout (Lock Screen)",
        NotificationManager.IMPORTANCE_DEFAULT
      )
      ch.description = "Shows your current exercise, next set, and rest timer on the lock screen."
      ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      ch.setSound(null, null)
      ch.enableVibration(false)
      ch.enableLights(false)
      ch.setShowBadge(false)
      nm.createNotificationChannel(ch)
    }

    /** Cancel any pending rest-end alarm. */
    fun cancelRestEndAlarm(ctx: Context) {
      try {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(ctx, ValmeDorWorkoutNotifDismissReceiver::class.java).apply {
          action = ACTION_REST_END
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled. Matching ignores extras, so this intent without the workout ID
        // still finds the one scheduled with it.
        val pi = PendingIntent.getBroadcast(
          ctx,
          REQ_REST_END,
          intent,
          PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pi != null) {
          am.cancel(pi)
          pi.cancel()
        }
      } catch (_: Exception) {
      }
    }

    /**
     * Schedule an alarm at [restEndEpochMs] that sends ACTION_REST_END to
     * ValmeDorWorkoutNotifDismissReceiver.
     * No-op if restEndEpochMs is not more than a second in the future.
     */
    fun scheduleRestEndAlarm(ctx: Context, workoutId: Long, restEndEpochMs: Long) {
      // Cancelling first means a rest end that is already past still removes the alarm left from
      // an earlier countdown.
      cancelRestEndAlarm(ctx)
      // This uses the same one-second margin as the countdown check in postNotification and
      // update, so the alarm and the displayed timer agree.
      if (restEndEpochMs <= System.currentTimeMillis() + 1000L) return
      try {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(ctx, ValmeDorWorkoutNotifDismissReceiver::class.java).apply {
          action = ACTION_REST_END
          putExtra(EXTRA_WORKOUT_ID, workoutId)
        }
        val pi = PendingIntent.getBroadcast(
          ctx,
          REQ_REST_END,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // RTC_WAKEUP uses wall-clock time and wakes the device. setAndAllowWhileIdle can fire in
        // Doze but is not exact, so the broadcast may arrive somewhat after the countdown reaches
        // zero.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restEndEpochMs, pi)
      } catch (_: Exception) {
      }
    }

    fun postNotification(
      ctx: Context,
      title: String,
      body: String,
      subText: String,
      completedSets: Int,
      totalSets: Int,
      restEndEpochMs: Long
    ): Boolean {
      ensureChannel(ctx)

      val openIntent = Intent(ctx, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
        // With SINGLE_TOP and CLEAR_TOP, tapping brings an existing MainActivity to the front
        // instead of stacking a new copy. Both the tap and the open action use this intent.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
      val openPI = PendingIntent.getActivity(
        ctx, REQ_OPEN, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      // "Hide" action — handled by ValmeDorWorkoutNotifDismissReceiver
      val dismissIntent = Intent(ctx, ValmeDorWorkoutNotifDismissReceiver::class.java).apply {
        action = ACTION_DISMISS
      }
      val dismissPI = PendingIntent.getBroadcast(
        ctx, REQ_DISMISS, dismissIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_valmedor)
        .setColor(0xFF22C55E.toInt())
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Ongoing = not swipe-dismissable
        .setOngoing(true)
        // setOnlyAlertOnce prevents sound/vibration on every update
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setAutoCancel(false)
        .setContentIntent(openPI)
        .addAction(0, "Open ValmeDor", openPI)
        .addAction(0, "Hide", dismissPI)

      if (subText.isNotEmpty()) {
        builder.setSubText(subText)
      }

      // Progress bar shows workout completion (not rest)
      if (totalSets > 0) {
        // The completed count is capped at the total, so 12 done out of 10 shows a full 10/10 bar.
        // A total of 0 shows no bar at all.
        builder.setProgress(totalSets, completedSets.coerceAtMost(totalSets), false)
      }

      // A rest end less than one second away is treated as no rest, so no countdown is shown that
      // would hit zero at once.
      if (restEndEpochMs > System.currentTimeMillis() + 1000L) {
        // Native Chronometer counts DOWN to restEndEpochMs.
        // setWhen controls the displayed countdown target on lockscreen.
        builder
          .setWhen(restEndEpochMs)
          .setShowWhen(true)
          .setUsesChronometer(true)
          .setChronometerCountDown(true)
      } else {
        // Without a future rest end, no time or timer is shown.
        builder.setShowWhen(false).setUsesChronometer(false)
      }

      // NotificationManagerCompat.notify throws SecurityException when posting is not allowed.
      // That is the only case that returns false here.
      return try {
        NotificationManagerCompat.from(ctx).notify(NOTIF_ID, builder.build())
        true
      } catch (_: SecurityException) {
        false
      }
    }
  }

  /**
   * A whole JavaScript number arrives from the bridge as an Integer, or as a Long beyond Int's range
   * (a Date.now() epoch), which getDouble does not read; a fractional one arrives as a Double.
   */
  private fun PluginCall.getNumberAsLong(key: String): Long? = getLong(key) ?: getDouble(key)?.toLong()

  /**
   * JS caller:
   *   await ValmeDorWorkoutNotif.update({ workoutId, forceShow, title, postRestTitle, body, subText, completedSets, totalSets, restEndEpochMs })
   *
   * Returns { shown: Boolean, reason: String }
   */
  @PluginMethod
  fun update(call: PluginCall) {
    // Without a Context, this resolves with shown false and no reason.
    val ctx = context ?: return call.resolve(JSObject().put("shown", false))

    if (!hasPostPermission(ctx)) {
      return call.resolve(JSObject().put("shown", false).put("reason", "permission_denied"))
    }

    // A fractional ID loses its fraction, so 3.9 becomes 3. A missing ID becomes 0, which never
    // matches a dismissed ID.
    val workoutId = call.getNumberAsLong("workoutId") ?: 0L
    val forceShow = call.getBoolean("forceShow") ?: false

    // Check per-workout dismissed state
    val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val dismissedId = prefs.getLong(KEY_DISMISSED_WORKOUT_ID, 0L)

    // forceShow clears any stored dismissed ID, even one for a different workout. Otherwise, a
    // dismissed ID of 7 with workoutId 7 returns reason "dismissed" without posting.
    if (forceShow && dismissedId > 0L) {
      // forceShow clears the dismissed state
      prefs.edit().remove(KEY_DISMISSED_WORKOUT_ID).apply()
    } else if (workoutId > 0L && dismissedId == workoutId) {
      return call.resolve(JSObject().put("shown", false).put("reason", "dismissed"))
    }

    // Each value is trimmed before it is truncated. A missing postRestTitle falls back to the
    // already cleaned title.
    val title = (call.getString("title") ?: "ValmeDor Workout").trim().take(120)
    val postRestTitle = (call.getString("postRestTitle") ?: title).trim().take(120)
    val body = (call.getString("body") ?: "").trim().take(240)
    val subText = (call.getString("subText") ?: "").trim().take(80)
    // Negative counts become 0. A total of 0 leads postNotification to skip the progress bar.
    val completedSets = (call.getInt("completedSets") ?: 0).coerceAtLeast(0)
    val totalSets = (call.getInt("totalSets") ?: 0).coerceAtLeast(0)
    val restEndEpochMs = call.getNumberAsLong("restEndEpochMs") ?: 0L

    // Persist workout context in SharedPreferences
    prefs.edit()
      .putLong(KEY_ACTIVE_WORKOUT_ID, workoutId)
      .putString(KEY_POST_REST_TITLE, postRestTitle)
      .putString(KEY_BODY, body)
      .putString(KEY_SUB_TEXT, subText)
      .putInt(KEY_COMPLETED_SETS, completedSets)
      .putInt(KEY_TOTAL_SETS, totalSets)
      .apply()

    // This is false only after a SecurityException, which is why the failure reason below is
    // always "security_exception".
    val shown = postNotification(ctx, title, body, subText, completedSets, totalSets, restEndEpochMs)

    // Schedule a native rest-end alarm while a future rest end is shown;
    // otherwise cancel any stale alarm left from an earlier countdown.
    if (shown && restEndEpochMs > System.currentTimeMillis() + 1000L) {
      scheduleRestEndAlarm(ctx, workoutId, restEndEpochMs)
    } else {
      cancelRestEndAlarm(ctx)
    }

    call.resolve(
      JSObject()
        .put("shown", shown)
        .put("reason", if (shown) "ok" else "security_exception")
    )
  }

  /**
   * Cancels the rest-end alarm and the notification, and clears the active
   * and dismissed workout state.
   */
  @PluginMethod
  fun clear(call: PluginCall) {
    // Any failure while cancelling is ignored, and the call still resolves with cleared true, even
    // when no Context is available.
    val ctx = context
    if (ctx != null) {
      try {
        cancelRestEndAlarm(ctx)
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing the dismissed ID means a later update for the same workout is shown again
        // without forceShow.
        prefs.edit()
          .remove(KEY_ACTIVE_WORKOUT_ID)
          .remove(KEY_DISMISSED_WORKOUT_ID)
          .apply()
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
      } catch (_: Exception) {
      }
    }
    call.resolve(JSObject().put("cleared", true))
  }
}
