/*
 * Takes a base64 PNG from the web layer, decodes it under a size cap, and then either writes it
 * into the shared photo collection or puts it in a cache folder and opens the system share
 * chooser. Both plugin methods check their input on the calling thread and do the decoding and
 * file work on an IO coroutine scope. They then return to the main looper through a shared Handler
 * to resolve or reject the call. Both paths run filenames through one sanitizer, so every name
 * ends in .png. Destroying the plugin cancels the scope and clears that Handler's queue together.
 */
package com.valmedor.fitness

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * ValmeDorShare — native Android sharing for workout summary cards.
 *
 * - saveImageToGallery: MediaStore (DCIM/ValmeDor) on Android 10+, app-specific Pictures on older
 * - shareImage: cacheDir FileProvider + chooser with grant flags
 */
@CapacitorPlugin(name = "ValmeDorShare")
class ValmeDorSharePlugin : Plugin() {

    companion object {
        /**
         * Cap on decoded image size: 10 * 1024 * 1024 = 10,485,760 bytes. The base64 text check
         * uses twice this as its character limit.
         */
        private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
        /**
         * Share-cache files older than 60 * 60 * 1000 = 3,600,000 ms (one hour) are removed on the
         * next share.
         */
        private const val CACHE_TTL_MS = 60 * 60 * 1000L
    }

    /**
     * SupervisorJob keeps one failed save or share from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every call.resolve and call.reject after background work is posted through this handler, so
     * they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cancels running IO work and drops any resolve, reject or chooser launch still queued on the
     * main handler.
     */
    override fun handleOnDestroy() {
        scope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        super.handleOnDestroy()
    }

    /**
     * Accepts either a bare base64 string or a data URL, because substringAfter(',') returns the
     * whole string when there is no comma. A cheap length check rejects oversized text before
     * decoding, and the byte-count check then enforces the real cap. Every failure throws
     * IllegalArgumentException, which the callers turn into a rejection.
     */
    private fun decodePngBase64(raw: String): ByteArray {
        val data = raw.substringAfter(',').trim()
        if (data.isEmpty()) throw IllegalArgumentException("Empty image data")
        if (data.length > MAX_IMAGE_BYTES * 2) {
            throw IllegalArgumentException("Image exceeds maximum allowed size")
        }
        // Base64.decode throws IllegalArgumentException on malformed input, so bad data also ends
        // in the caller's catch.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) {
            throw IllegalArgumentException("Invalid image size (${bytes.size} bytes)")
        }
        return bytes
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, and leading dots are stripped. The stem is capped at 80 characters before .png
     * is added, so results stay within 84 characters. Example: "My Run!" becomes "My_Run_.png",
     * while "..." trims to empty and falls back to the default name.
     */
    private fun sanitizeFilename(raw: String?): String {
        val base = (raw ?: "ValmeDor-Workout.png").trim()
        val safe = base
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trimStart('.')
            .take(80)
            .ifEmpty { "ValmeDor-Workout.png" }
        // The check is case-insensitive, so "card.PNG" keeps its suffix instead of gaining a
        // second one.
        return if (safe.lowercase().endsWith(".png")) safe else "$safe.png"
    }

    @PluginMethod
    fun saveImageToGallery(call: PluginCall) {
        val base64 = call.getString("base64") ?: ""
        val fileName = sanitizeFilename(call.getString("filename"))

        // Blank input is rejected synchronously, before any coroutine starts.
        if (base64.isBlank()) {
            call.reject("Missing image data")
            return
        }

        scope.launch {
            try {
                val bytes = decodePngBase64(base64)

                // Android 10 (API 29) and later go through MediaStore with RELATIVE_PATH, while
                // older versions write a file directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val now = System.currentTimeMillis()
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            "${Environment.DIRECTORY_DCIM}/ValmeDor",
                        )
                        // DATE_TAKEN is in milliseconds while DATE_ADDED and DATE_MODIFIED are in
                        // seconds, hence the division by 1000.
                        put(MediaStore.MediaColumns.DATE_TAKEN, now)
                        put(MediaStore.MediaColumns.DATE_ADDED, now / 1000)
                        put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000)
                        // IS_PENDING = 1 keeps the entry hidden from other apps until the bytes
                        // are written and the flag is cleared below.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }

                    val uri = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values,
                    ) ?: throw IllegalStateException("MediaStore rejected image insert")

                    try {
                        resolver.openOutputStream(uri)?.use { out ->
                            out.write(bytes)
                            out.flush()
                        } ?: throw IllegalStateException("Could not open MediaStore output stream")

                        // Only IS_PENDING is sent in the update, so the other columns set at
                        // insert stay as they are.
                        values.clear()
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, values, null, null)
                    } catch (e: Exception) {
                        // If the write or the update fails, the half-created row is deleted so no
                        // empty entry is left in the gallery. Errors from the delete are swallowed
                        // and the original exception is rethrown.
                        runCatching { resolver.delete(uri, null, null) }
                        throw e
                    }

                    val result = JSObject().apply {
                        put("saved", true)
                        put("album", "DCIM/ValmeDor")
                        put("uri", uri.toString())
                    }
                    mainHandler.post { call.resolve(result) }
                } else {
                    // When external app storage is unavailable, getExternalFilesDir returns null
                    // and the file goes under cacheDir instead.
                    val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        ?: context.cacheDir
                    val valmedorDir = File(picturesDir, "ValmeDor")
                    valmedorDir.mkdirs()
                    // Appending the current millis, as in "ValmeDor-Workout-<millis>.png", keeps
                    // repeated saves from overwriting one another.
                    val stamped = "${fileName.removeSuffix(".png")}-${System.currentTimeMillis()}.png"
                    val outFile = File(valmedorDir, stamped)
                    FileOutputStream(outFile).use { out ->
                        out.write(bytes)
                        out.flush()
                    }
                    // Asks the media scanner to index the new file. No completion callback is
                    // passed, so the call resolves without waiting for the scan.
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(outFile.absolutePath),
                        arrayOf("image/png"),
                        null,
                    )
                    val result = JSObject().apply {
                        put("saved", true)
                        put("album", "App Pictures/ValmeDor")
                        put("path", outFile.absolutePath)
                    }
                    mainHandler.post { call.resolve(result) }
                }
            } catch (e: Exception) {
                // Any failure in decoding or writing, on either path, ends here as a single
                // rejection on the main thread.
                mainHandler.post {
                    call.reject("Save to Photos failed: ${e.message ?: "unknown error"}")
                }
            }
        }
    }

    @PluginMethod
    fun shareImage(call: PluginCall) {
        val base64 = call.getString("base64") ?: ""
        val fileName = sanitizeFilename(call.getString("filename"))
        // Title and text are truncated to 120 and 2000 characters before they reach the intent.
        val title = (call.getString("title") ?: "ValmeDor Workout").take(120)
        val text = (call.getString("text") ?: "").take(2000)

        if (base64.isBlank()) {
            call.reject("Missing image data")
            return
        }

        scope.launch {
            try {
                val bytes = decodePngBase64(base64)
                val cacheRoot = File(context.cacheDir, "share_cards")
                cacheRoot.mkdirs()

                // Each share first deletes files in share_cards older than CACHE_TTL_MS, so a file
                // handed out stays readable for at least an hour.
                val cutoff = System.currentTimeMillis() - CACHE_TTL_MS
                cacheRoot.listFiles()?.forEach { file ->
                    if (file.isFile && file.lastModified() < cutoff) {
                        runCatching { file.delete() }
                    }
                }

                // A millisecond suffix gives each share its own file, so sharing the same name
                // twice does not replace a file another app may still be reading.
                val stamped = "${fileName.removeSuffix(".png")}-${System.currentTimeMillis()}.png"
                val outFile = File(cacheRoot, stamped)
                FileOutputStream(outFile).use { out ->
                    out.write(bytes)
                    out.flush()
                }

                val authority = "${context.packageName}.fileprovider"
                // FileProvider.getUriForFile throws if no provider with this authority covers the
                // share_cards path, and that exception goes to the outer catch.
                val streamUri = FileProvider.getUriForFile(context, authority, outFile)

                mainHandler.post {
                    try {
                        val activity = activity
                        // The activity may have gone away while the file was being written, so it
                        // is checked again on the main thread before launching.
                        if (activity == null || activity.isFinishing) {
                            call.reject("Activity unavailable for sharing")
                            return@post
                        }

                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, streamUri)
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            if (text.isNotBlank()) {
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            // ClipData carries the URI alongside FLAG_GRANT_READ_URI_PERMISSION,
                            // so the read grant reaches the app picked in the chooser and not only
                            // the chooser itself.
                            clipData = ClipData.newUri(context.contentResolver, title, streamUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        val chooser = Intent.createChooser(sendIntent, title).apply {
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.startActivity(chooser)

                        // Resolving here only means the chooser was started. It does not report
                        // whether the user completed a share.
                        call.resolve(JSObject().put("shared", true))
                    } catch (e: Exception) {
                        call.reject("Share sheet failed: ${e.message ?: "unknown error"}")
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    call.reject("Share failed: ${e.message ?: "unknown error"}")
                }
            }
        }
    }
}
