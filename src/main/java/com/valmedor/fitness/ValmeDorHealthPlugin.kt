/*
 * Bridges a Capacitor web layer to Android Health Connect: it reports whether Health Connect is
 * usable, asks for write access to exercise sessions, total calories burned and weight, opens the
 * matching settings screen, and writes workout and weight records. Every plugin method except
 * openSettings first checks the SDK status, then does its Health Connect calls inside a coroutine
 * on the IO dispatcher. Permission requests use an activity-result launcher registered in load, so
 * load must run before requestPermissions. The request stores its call in pendingPermCall, and the
 * launcher callback later resolves and clears it.
 */
package com.valmedor.fitness

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "ValmeDorHealth")
class ValmeDorHealthPlugin : Plugin() {

    /**
     * The launcher callback and isAvailable compare results with containsAll over this whole set,
     * so granting only some of the three counts as not granted.
     */
    private val requiredPermissions = setOf(
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getWritePermission(WeightRecord::class)
    )

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here; IO keeps
     * the suspend Health Connect calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written by requestPermissions, by the UI-thread runnable and by the result callback, so it
     * is volatile to keep writes visible across threads.
     */
    @Volatile
    private var pendingPermCall: PluginCall? = null
    /**
     * Stays null until load registers it; requestPermissions rejects while it is null.
     */
    private var permLauncher: ActivityResultLauncher<Set<String>>? = null

    override fun load() {
        super.load()
        permLauncher = activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { grantedPermissions ->
            val call = pendingPermCall
            // Cleared before resolving so a new request can start; a null call means nothing is
            // pending, for example after handleOnDestroy, and the result is dropped.
            pendingPermCall = null
            if (call == null) return@registerForActivityResult

            // If the user grants exercise and weight but not calories, this gives granted false
            // and grantedCount 2; the count covers every returned permission.
            val ok = grantedPermissions.containsAll(requiredPermissions)
            call.resolve(
                JSObject().apply {
                    put("granted", ok)
                    put("grantedCount", grantedPermissions.size)
                }
            )
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // A permission result that arrives after this point finds no pending call and is ignored.
        pendingPermCall = null
        scope.cancel()
    }

    private fun isSdkAvailable(): Boolean {
        // Only SDK_AVAILABLE counts; any other status is treated as unavailable.
        return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        if (!isSdkAvailable()) {
            call.resolve(JSObject().apply {
                put("available", false)
                put("hasPermissions", false)
            })
            return
        }

        // getGrantedPermissions suspends, so the lookup runs in the IO scope.
        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context)
                val granted = client.permissionController.getGrantedPermissions()
                call.resolve(JSObject().apply {
                    put("available", true)
                    put("hasPermissions", granted.containsAll(requiredPermissions))
                })
            } catch (error: Exception) {
                // A failed permission lookup still reports the SDK as available, just without
                // permissions.
                call.resolve(JSObject().apply {
                    put("available", true)
                    put("hasPermissions", false)
                })
            }
        }
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        if (!isSdkAvailable()) {
            call.reject("Android Health Connect is not available on this device.")
            return
        }

        val launcher = permLauncher
        if (launcher == null) {
            call.reject("Permission launcher unavailable.")
            return
        }

        // Only one request may run at a time; a second call is rejected, not queued.
        if (pendingPermCall != null) {
            call.reject("Permission request already in progress.")
            return
        }

        // Set before launching so the result callback can find the call to resolve.
        pendingPermCall = call
        activity.runOnUiThread {
            try {
                launcher.launch(requiredPermissions)
            } catch (error: Exception) {
                // Undone on launch failure so later requests are not blocked as already in
                // progress.
                pendingPermCall = null
                call.reject("Failed to open Health Connect permissions: ${error.message}")
            }
        }
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        val intents = mutableListOf<Intent>()

        // On API 34 and above, try the per-app Health Connect permission screen first; older
        // devices start with the general settings intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intents.add(
                Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS").apply {
                    putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
                    // NEW_TASK is needed because the plugin's context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }

        intents.add(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })

        intents.add(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )

        // Intents are tried in order and the first that starts without throwing resolves the call;
        // the store listing is the last resort.
        for (intent in intents) {
            try {
                context.startActivity(intent)
                call.resolve(JSObject().put("opened", true))
                return
            } catch (_: Exception) {
                // Try next fallback intent.
            }
        }

        // Reached only when every intent threw.
        call.reject("Could not open Health Connect settings.")
    }

    @PluginMethod
    fun syncWorkout(call: PluginCall) {
        if (!isSdkAvailable()) {
            call.resolve(JSObject().put("synced", false).put("reason", "unavailable"))
            return
        }

        val title = call.getString("title") ?: "ValmeDor Workout"
        val splitType = (call.getString("splitType") ?: "push").lowercase(Locale.ROOT)
        // Missing calories default to 350, then are clamped: 3000 becomes 2500 and 10 becomes 50.
        val estimatedCalories = (call.getDouble("estimatedCalories") ?: 350.0).coerceIn(50.0, 2500.0)
        // Empty means no stable record id is attached below.
        val workoutDate = call.getString("workoutDate") ?: ""
        val startIso = call.getString("startIso")
        val endIso = call.getString("endIso")

        // A missing or malformed endIso makes Instant.parse fail or be skipped, and the end time
        // falls back to now.
        val endTime = runCatching { endIso?.let(Instant::parse) ?: Instant.now() }
            .getOrElse { Instant.now() }
        // Start defaults to one hour before the end, both when missing and when unparseable.
        val startTime = runCatching { startIso?.let(Instant::parse) ?: endTime.minusSeconds(3600) }
            .getOrElse { endTime.minusSeconds(3600) }
        // A start equal to or after the end is replaced: end 09:00 with start 10:00 becomes start
        // 08:30.
        val safeStartTime = if (startTime.isBefore(endTime)) startTime else endTime.minusSeconds(1800)

        val zoneOffset = ZoneId.systemDefault().rules.getOffset(safeStartTime)
        // Only the exact lowercased value circuit maps to interval training; every other split is
        // recorded as strength training.
        val exerciseType = if (splitType == "circuit") {
            ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING
        } else {
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
        }

        // A clientRecordId built from the date lets Health Connect match a later insert for the
        // same date to the existing record instead of adding a duplicate.
        val workoutMetadata = if (workoutDate.isNotBlank()) {
            Metadata.manualEntry(clientRecordId = "valmedor-workout-$workoutDate")
        } else {
            Metadata.manualEntry()
        }

        // A separate prefix keeps the calorie record's id apart from the session's.
        val energyMetadata = if (workoutDate.isNotBlank()) {
            Metadata.manualEntry(clientRecordId = "valmedor-workout-kcal-$workoutDate")
        } else {
            Metadata.manualEntry()
        }

        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context)
                val granted = client.permissionController.getGrantedPermissions()

                // The exercise permission is required; without it nothing is written.
                if (!granted.contains(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) {
                    call.resolve(JSObject().put("synced", false).put("reason", "permission_required"))
                    return@launch
                }

                val records = mutableListOf<Record>()

                records.add(
                    ExerciseSessionRecord(
                        startTime = safeStartTime,
                        startZoneOffset = zoneOffset,
                        endTime = endTime,
                        endZoneOffset = zoneOffset,
                        metadata = workoutMetadata,
                        exerciseType = exerciseType,
                        title = title
                    )
                )

                // Calories are optional, so records holds one or two entries and the resolved
                // count reflects that.
                if (granted.contains(HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class))) {
                    records.add(
                        TotalCaloriesBurnedRecord(
                            startTime = safeStartTime,
                            startZoneOffset = zoneOffset,
                            endTime = endTime,
                            endZoneOffset = zoneOffset,
                            energy = Energy.kilocalories(estimatedCalories),
                            metadata = energyMetadata
                        )
                    )
                }

                // Both records go in a single insert call, and any failure rejects the call.
                client.insertRecords(records)
                call.resolve(JSObject().put("synced", true).put("records", records.size))
            } catch (error: Exception) {
                call.reject("Health Connect workout sync failed: ${error.message}")
            }
        }
    }

    @PluginMethod
    fun syncWeight(call: PluginCall) {
        if (!isSdkAvailable()) {
            // Unlike syncWorkout, the unavailable result carries no reason field.
            call.resolve(JSObject().put("synced", false))
            return
        }

        val weightLbs = call.getDouble("weightLbs")
        // Both bounds are exclusive: 40 and 700 are rejected, while 40.5 is accepted.
        if (weightLbs == null || weightLbs <= 40 || weightLbs >= 700) {
            call.reject("Invalid weight value")
            return
        }

        val entryDate = call.getString("entryDate") ?: ""
        val timestampIso = call.getString("timestampIso")
        // Same fallback as the workout times: a missing or malformed timestamp becomes now.
        val instant = runCatching {
            timestampIso?.let(Instant::parse) ?: Instant.now()
        }.getOrElse { Instant.now() }

        val zoneOffset = ZoneId.systemDefault().rules.getOffset(instant)
        val metadata = if (entryDate.isNotBlank()) {
            Metadata.manualEntry(clientRecordId = "valmedor-weight-$entryDate")
        } else {
            Metadata.manualEntry()
        }

        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context)
                val granted = client.permissionController.getGrantedPermissions()

                // Weight needs its own write permission, checked live on each call.
                if (!granted.contains(HealthPermission.getWritePermission(WeightRecord::class))) {
                    call.resolve(JSObject().put("synced", false).put("reason", "permission_required"))
                    return@launch
                }

                val record = WeightRecord(
                    time = instant,
                    zoneOffset = zoneOffset,
                    weight = Mass.pounds(weightLbs),
                    metadata = metadata
                )

                client.insertRecords(listOf(record))
                call.resolve(JSObject().put("synced", true))
            } catch (error: Exception) {
                call.reject("Health Connect weight sync failed: ${error.message}")
            }
        }
    }
}
