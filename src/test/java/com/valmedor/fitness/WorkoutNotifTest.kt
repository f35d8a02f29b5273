/*
 * Checks the ValmeDorWorkoutNotif plugin's workout notification and the rest-end alarm it
 * schedules, using Host to allow notifications, fire the alarm and tap Hide. update sends a fixed
 * set of options that a test can override, and shown reads the answer's shown flag and reason. The
 * notification appears only after allowNotifications. After a Hide tap, later updates stay hidden
 * until one passes forceShow.
 */
package com.valmedor.fitness

import android.app.Notification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutNotifTest {
    private val host = Host()
    /**
     * The rest ends 90 seconds ahead, so update shows a countdown and schedules an alarm at this
     * time.
     */
    private val restEnd = System.currentTimeMillis() + 90_000

    private fun call(method: String, options: JSONObject = JSONObject()) =
        host.call("ValmeDorWorkoutNotif", method, options)!!.getJSONObject("data")

    /**
     * Pairs in extra replace the defaults of the same name, because Map plus keeps the right-hand
     * value.
     */
    private fun update(vararg extra: Pair<String, Any>) = call(
        "update",
        JSONObject(
            mapOf(
                "workoutId" to 1_765_000_000_000, "title" to "Bench Press", "postRestTitle" to "Back to it: set 3",
                "body" to "Set 3 of 4, 80 kg x 8", "subText" to "Push day", "completedSets" to 2,
                "totalSets" to 10, "restEndEpochMs" to restEnd,
            ) + extra,
        ),
    )

    private fun shown(data: JSONObject) = "${data.getBoolean("shown")} ${data.getString("reason")}"

    private fun title() = host.shownNotification()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun updateShowsProgressAndRestCountdownOnceNotificationsAreAllowed() {
        // Before notifications are allowed, the answer reports permission_denied and nothing is
        // shown.
        assertEquals("false permission_denied", shown(update()))
        host.allowNotifications()
        assertEquals("true ok", shown(update()))

        val notification = host.shownNotification()!!
        assertEquals("Bench Press", title())
        assertEquals("Push day", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        // Progress is completedSets out of totalSets, here 2 of 10.
        assertEquals(2, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(10, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The countdown targets restEnd, and the alarm is set for the same instant.
        assertEquals(restEnd, notification.`when`)
        assertEquals(restEnd, host.nextAlarm()!!.triggerAtTime)
    }

    @Test
    fun restEndAlarmShowsThePostRestTitleWithoutCountdown() {
        host.allowNotifications()
        update()
        // The alarm's work runs on the main looper, and settle lets it post the post-rest
        // notification.
        host.fireAlarm()
        host.settle()
        assertEquals("Back to it: set 3", title())
        assertFalse(host.shownNotification()!!.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    }

    @Test
    fun hideKeepsTheWorkoutHiddenUntilForceShow() {
        host.allowNotifications()
        update()
        // Hide removes the notification and cancels the rest alarm.
        host.tapHide()
        host.settle()
        assertNull(host.shownNotification())
        assertNull(host.nextAlarm())

        // While the workout is hidden, a plain update is refused with reason dismissed.
        assertEquals("false dismissed", shown(update()))
        assertNull(host.shownNotification())
        // forceShow overrides the hidden state.
        assertEquals("true ok", shown(update("forceShow" to true)))
        assertEquals("Bench Press", title())
    }

    @Test
    fun clearRemovesTheNotificationAndTheAlarm() {
        host.allowNotifications()
        update()
        assertTrue(call("clear").getBoolean("cleared"))
        assertNull(host.shownNotification())
        assertNull(host.nextAlarm())
    }

    @Test
    fun restEndMayBeFractionalAndAPastOneShowsNoCountdown() {
        host.allowNotifications()
        // For a fractional rest end, the alarm is still set at restEnd, with the half millisecond
        // dropped.
        update("restEndEpochMs" to restEnd + 0.5)
        assertEquals(restEnd, host.nextAlarm()!!.triggerAtTime)

        // A rest end in the past shows no countdown and schedules no alarm. 12 completed sets out
        // of 10 show as progress 10.
        update("restEndEpochMs" to System.currentTimeMillis() - 1000, "completedSets" to 12)
        val notification = host.shownNotification()!!
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertNull(host.nextAlarm())
        assertEquals(10, notification.extras.getInt(Notification.EXTRA_PROGRESS))
    }
}
