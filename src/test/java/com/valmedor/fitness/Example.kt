/*
 * The start: MainActivity on a device, as Robolectric runs it (only under JUnit, hence here):
 *   mvn -q test -Dtest=Example -Dinput=example/input.jsonl
 * It does the host's part and the web layer's, no more. Each input line is either a bridge message
 * that the web layer posts to androidBridge, {"pluginId":…,"methodName":…,"options":{…}}, or what
 * the user or the device does:
 *   {"host":"allowNotifications"}                  the user allows the app's notifications
 *   {"host":"answerPermissions","granted":[…]}     the user leaves these on in Health Connect's
 *                                                  permission screen and closes it
 *   {"host":"tapHide"}                             the user taps the notification's "Hide"
 *   {"host":"fireAlarm"}                           the next scheduled alarm goes off
 * After each line it prints each answer that reached the WebView (window.Capacitor.fromNative) and
 * what reached the device. The tests run the app through the same Host.
 */
package com.valmedor.fitness

import android.app.Activity
import android.app.Application
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import com.getcapacitor.MessageHandler
import com.valmedor.stubs.HealthConnectStandIn
import java.io.File
import java.security.cert.CertificateFactory
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("input")).forEachLine { line ->
            if (line.isNotBlank()) {
                println("> $line")
                print(host.line(line))
            }
        }
    }
}

/** The message of a rejected call's answer. */
fun JSONObject.rejection(): String = getJSONObject("error").getString("message")

/** What a device's WebView provider gives and Robolectric lacks (robolectric.properties names it). */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException()

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** The device, with the app installed and MainActivity started. */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val controller = run {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" }
        )
        HealthConnectStandIn.install()
        // Installing the APK signs it with the publisher's certificate.
        val cert = File("stubs/ota/publisher-cert.pem").inputStream()
            .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        packageInfo().signatures = arrayOf(Signature(cert.encoded))
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()
    private var shownActivity: Activity = activity
    private var basePath = activity.bridge.serverBasePath
    private var lastId = 0
    /** callbackIds that have no answer yet, as a call that waits for the user. */
    private val waiting = mutableSetOf<String>()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun packageInfo() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    /** Calls a plugin method as the web layer does: its answer, or null while it waits for the user. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject? {
        val id = post(JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options))
        return settle()[id]
    }

    private fun post(message: JSONObject): String {
        val id = message.optString("callbackId").ifEmpty { "cb${++lastId}" }
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        waiting += id
        handler.postMessage(message.put("callbackId", id).toString())
        return id
    }

    /**
     * Runs the main looper task by task until each waiting call is answered, or the others wait for
     * a screen that the user has to answer; then lets the work that they delay by 150 ms run.
     * Returns the answers (the JSON given to window.Capacitor.fromNative) by callbackId.
     */
    fun settle(): Map<String, JSONObject> {
        val answers = linkedMapOf<String, JSONObject>()
        val main = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        fun take() {
            val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript ?: return
            if (!js.startsWith("window.Capacitor.fromNative(")) return
            val answer = JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
            if (waiting.remove(answer.optString("callbackId"))) answers[answer.getString("callbackId")] = answer
        }
        while (waiting.isNotEmpty() && System.currentTimeMillis() - start < 20_000) {
            if (!main.isIdle) {
                main.runOneTask()
                take()
            } else if (shadowOf(activity).peekNextStartedActivityForResult() != null &&
                System.currentTimeMillis() - start > 1000
            ) {
                break
            } else {
                Thread.sleep(5)
            }
        }
        repeat(20) {
            Thread.sleep(10)
            main.idleFor(Duration.ofMillis(10))
            take()
        }
        return answers
    }

    /** The user allows the app's notifications. */
    fun allowNotifications() = shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

    /** The device grants exactly these of the app's health permissions. */
    fun grantHealth(granted: Collection<String>) {
        val info = packageInfo()
        val requested = info.requestedPermissions!!
        info.requestedPermissionsFlags = IntArray(requested.size) { i ->
            val flag = PackageInfo.REQUESTED_PERMISSION_GRANTED
            val flags = info.requestedPermissionsFlags?.getOrNull(i) ?: 0
            if (requested[i] in granted) flags or flag else flags and flag.inv()
        }
    }

    /** The user answers Health Connect's open permission screen, leaving `granted` on. */
    fun answerPermissions(granted: Collection<String>) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no permission screen is open")
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        grantHealth(names.filter { it in granted })
        val results = names.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(activity).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray()),
        )
    }

    /** The user taps the workout notification's "Hide" action. */
    fun tapHide() {
        val notification = shownNotification() ?: error("no notification is shown")
        notification.actions.first { it.title == "Hide" }.actionIntent.send()
    }

    /** The next scheduled alarm goes off. */
    fun fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: error("no alarm is scheduled"))
    }

    fun shownNotification(): Notification? = shadowOf(notifications).getNotification(ValmeDorWorkoutNotifPlugin.NOTIF_ID)

    fun nextAlarm() = alarms.peekNextScheduledAlarm()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** One input line: does it, then tells what reached the WebView and the device. */
    fun line(text: String): String {
        val input = JSONObject(text)
        var answers: Map<String, JSONObject> = emptyMap()
        try {
            when (input.optString("host")) {
                "" -> post(input)
                "allowNotifications" -> allowNotifications()
                "answerPermissions" -> input.getJSONArray("granted").let { a -> answerPermissions(List(a.length()) { a.getString(it) }) }
                "tapHide" -> tapHide()
                "fireAlarm" -> fireAlarm()
                else -> error("unknown host action ${input.getString("host")}")
            }
            answers = settle()
        } catch (e: Exception) {
            return "  failed: ${e.message}\n"
        }
        return buildString {
            for (answer in answers.values) {
                val what = "${answer.getString("pluginId")}.${answer.getString("methodName")}"
                if (answer.getBoolean("success")) {
                    val data = answer.optJSONObject("data") ?: JSONObject()
                    appendLine("  answer $what: $data")
                    data.optString("uri").takeIf { it.startsWith("content://media") }?.let { appendLine("  media: ${mediaRow(Uri.parse(it))}") }
                } else {
                    appendLine("  rejected $what: ${answer.rejection()}")
                }
            }
            if (waiting.isNotEmpty()) appendLine("  waiting for the user: ${waiting.joinToString()}")
            while (true) appendLine("  started: ${describe(nextStarted() ?: break)}")
            if (activity !== shownActivity) appendLine("  activity recreated").also { shownActivity = activity }
            if (activity.bridge.serverBasePath != basePath) {
                basePath = activity.bridge.serverBasePath
                appendLine("  webview serves: $basePath")
            }
            appendLine("  notification: ${shownNotification()?.let(::describe) ?: "none"}")
            appendLine("  alarm: ${nextAlarm()?.let { "at ${Instant.ofEpochMilli(it.triggerAtTime)} for ${shadowOf(it.operation).savedIntent.action}" } ?: "none"}")
            appendLine("  health records: ${HealthConnectStandIn.records().joinToString("; ", transform = ::describe).ifEmpty { "none" }}")
        }
    }

    private fun describe(intent: Intent): String {
        val send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?: return intent.toUri(0)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        val size = stream?.let { read(it).size }
        return "chooser for ${send.action} type ${send.type}, subject ${send.getStringExtra(Intent.EXTRA_SUBJECT)}, " +
            "text ${send.getStringExtra(Intent.EXTRA_TEXT)}, stream $stream ($size bytes), " +
            "read grant ${send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0}"
    }

    private fun describe(n: Notification): String {
        val e = n.extras
        val countdown = if (e.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) "${Instant.ofEpochMilli(n.`when`)}" else "none"
        return "\"${e.getCharSequence(Notification.EXTRA_TITLE)}\", text \"${e.getCharSequence(Notification.EXTRA_TEXT)}\", " +
            "subtext \"${e.getCharSequence(Notification.EXTRA_SUB_TEXT) ?: ""}\", " +
            "progress ${e.getInt(Notification.EXTRA_PROGRESS)} of ${e.getInt(Notification.EXTRA_PROGRESS_MAX)}, countdown to $countdown"
    }

    private fun describe(record: Record): String {
        val what = when (record) {
            is ExerciseSessionRecord -> "exercise session type ${record.exerciseType} \"${record.title}\" ${record.startTime}..${record.endTime}"
            is TotalCaloriesBurnedRecord -> "${record.energy.inKilocalories} kcal ${record.startTime}..${record.endTime}"
            is WeightRecord -> "weight ${record.weight.inPounds} lb at ${record.time}"
            else -> record.javaClass.simpleName
        }
        return "$what, clientRecordId ${record.metadata.clientRecordId}"
    }

    /** What the content at uri holds, as another app reads it. */
    fun read(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /** The MediaStore row at uri and the size of what it holds. */
    fun mediaRow(uri: Uri): String {
        val columns = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING,
        )
        val row = app.contentResolver.query(uri, columns, null, null, null)!!.use { c ->
            c.moveToFirst()
            columns.indices.joinToString(", ") { "${columns[it]} ${c.getString(it)}" }
        }
        return "$row, ${read(uri).size} bytes"
    }
}
