package com.valmedor.fitness

import android.content.Intent
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import com.valmedor.stubs.HealthConnectStandIn
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    private val host = Host()
    /**
     * These three write permissions are the ones the plugin checks. isAvailable reports
     * hasPermissions only when all three are granted.
     */
    private val exercise = "android.permission.health.WRITE_EXERCISE"
    private val calories = "android.permission.health.WRITE_TOTAL_CALORIES_BURNED"
    private val weight = "android.permission.health.WRITE_WEIGHT"
    /**
     * In this workout, the estimatedCalories of 3000 is written as 2500 kcal. Its workoutDate
     * gives the clientRecordIds that syncWorkoutWritesTheSessionAndItsCalories expects.
     */
    private val legDay = JSONObject()
        .put("title", "Leg Day").put("splitType", "Circuit").put("estimatedCalories", 3000)
        .put("workoutDate", "2026-12-01").put("startIso", "2026-12-01T10:00:00Z").put("endIso", "2026-12-01T11:05:00Z")

    /**
     * Returns the answer of a ValmeDorHealth call, or null while the call waits for the permission
     * screen.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = host.call("ValmeDorHealth", method, options)

    /**
     * Returns the answer's data as JSON text. The non-null assertion makes a call that waits for
     * the user fail the test.
     */
    private fun data(method: String, options: JSONObject = JSONObject()) = call(method, options)!!.getJSONObject("data").toString()

    @Test
    fun isAvailableTellsWhetherAllWritePermissionsAreGranted() {
        assertEquals("""{"available":true,"hasPermissions":false}""", data("isAvailable"))
        host.grantHealth(listOf(exercise, calories, weight))
        assertEquals("""{"available":true,"hasPermissions":true}""", data("isAvailable"))
    }

    @Test
    fun requestPermissionsAnswersWithWhatTheUserGranted() {
        // The first request waits for the user, so call gives null and the permission screen is
        // the started activity.
        assertNull(call("requestPermissions"))
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.nextStarted()!!.action)
        // A second request while that screen is open is rejected at once rather than queued.
        assertEquals("Permission request already in progress.", call("requestPermissions")!!.rejection())
        host.answerPermissions(listOf(exercise, calories, weight))
        // answerPermissions returns the screen's result. settle then delivers the answer to the
        // first call, which was still waiting, and it is the only answer.
        assertEquals("""{"granted":true,"grantedCount":3}""", host.settle().values.single().getJSONObject("data").toString())

        call("requestPermissions")
        // With only one of three granted, granted turns false while grantedCount still counts the
        // one.
        host.answerPermissions(listOf(exercise))
        assertEquals("""{"granted":false,"grantedCount":1}""", host.settle().values.single().getJSONObject("data").toString())
    }

    @Test
    fun openSettingsOpensThisAppsHealthPermissions() {
        // The answer comes at once. The started intent carries this app's package, so the screen
        // opens on this app's permissions.
        assertEquals("""{"opened":true}""", data("openSettings"))
        val started = host.nextStarted()!!
        assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", started.action)
        assertEquals("com.valmedor.fitness", started.getStringExtra(Intent.EXTRA_PACKAGE_NAME))
    }

    @Test
    fun syncWorkoutWritesTheSessionAndItsCalories() {
        // Weight is not needed for a workout: exercise and calories are enough to write both
        // records.
        host.grantHealth(listOf(exercise, calories))
        assertEquals("""{"synced":true,"records":2}""", data("syncWorkout", legDay))
        // records() lists the session first, then the energy record.
        val (session, energy) = HealthConnectStandIn.records()
        session as ExerciseSessionRecord
        // 36 is the type the plugin writes for splitType Circuit.
        assertEquals(36, session.exerciseType)
        assertEquals("Leg Day", session.title)
        assertEquals(Instant.parse("2026-12-01T10:00:00Z"), session.startTime)
        assertEquals(Instant.parse("2026-12-01T11:05:00Z"), session.endTime)
        assertEquals("valmedor-workout-2026-12-01", session.metadata.clientRecordId)
        energy as TotalCaloriesBurnedRecord
        // The 3000 kcal estimate is written as 2500.
        assertEquals(2500.0, energy.energy.inKilocalories, 1e-9)
        assertEquals("valmedor-workout-kcal-2026-12-01", energy.metadata.clientRecordId)
    }

    @Test
    fun syncWorkoutNeedsTheExercisePermissionAndFillsInWhatIsMissing() {
        // Without the exercise permission nothing is written, and the answer gives the reason
        // instead of rejecting the call.
        assertEquals("""{"synced":false,"reason":"permission_required"}""", data("syncWorkout", legDay))
        host.grantHealth(listOf(exercise))
        // Here only exercise is granted, and there is no title, splitType, calories or date, with
        // an end before the start. Only the session is written.
        assertEquals("""{"synced":true,"records":1}""", data("syncWorkout", JSONObject().put("startIso", "2026-12-01T10:00:00Z").put("endIso", "2026-12-01T09:00:00Z")))
        val session = HealthConnectStandIn.records().single() as ExerciseSessionRecord
        // With no splitType the plugin writes type 70.
        assertEquals(70, session.exerciseType)
        // The start given came after the 09:00 end, so it is moved to 08:30, thirty minutes before
        // that end.
        assertEquals(Instant.parse("2026-12-01T08:30:00Z"), session.startTime)
        // Without a workoutDate the record gets no clientRecordId.
        assertNull(session.metadata.clientRecordId)
    }

    @Test
    fun syncWeightWritesPoundsWithinBounds() {
        host.grantHealth(listOf(weight))
        // The pounds and the entryDate come back unchanged, on the WeightRecord and in its
        // clientRecordId.
        assertEquals("""{"synced":true}""", data("syncWeight", JSONObject().put("weightLbs", 182.4).put("entryDate", "2026-12-01")))
        val record = HealthConnectStandIn.records().single() as WeightRecord
        assertEquals(182.4, record.weight.inPounds, 1e-9)
        assertEquals("valmedor-weight-2026-12-01", record.metadata.clientRecordId)

        // 40 lb lies outside the bounds the plugin accepts, so the call is rejected.
        assertEquals("Invalid weight value", call("syncWeight", JSONObject().put("weightLbs", 40))!!.rejection())
    }
}
