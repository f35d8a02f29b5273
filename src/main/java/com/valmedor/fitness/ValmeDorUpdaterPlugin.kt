/*
 * Exposes four bridge calls to the web layer: getInfo reports whether a downloaded web bundle is
 * active, openExternalUrl hands links to other apps, downloadAndApply installs a new bundle, and
 * resetBundle removes all downloaded bundles. downloadAndApply checks its inputs and the RSA
 * signature on the calling thread. It then works on an IO coroutine: it streams the zip to the
 * cache while hashing it, unzips it into a temp dir under path and size limits, checks the
 * required files and the declared version, renames the dir into place, and saves the new base path
 * to Capacitor's prefs. The updateInProgress flag lets only one of downloadAndApply and
 * resetBundle run at a time. Both calls resolve first and apply their WebView change 150 ms later
 * on the main thread.
 */
package com.valmedor.fitness

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * Capacitor plugin that downloads, verifies and activates over-the-air web
 * bundles.
 *
 * Trust model:
 *   1. the update manifest (version + SHA-256) must carry an RSA signature
 *      made with the key that signed this APK;
 *   2. the downloaded zip must match the checksum in that signed manifest;
 *   3. the bundle's version.json must declare the same version.
 */
@CapacitorPlugin(name = "ValmeDorUpdater")
class ValmeDorUpdaterPlugin : Plugin() {

    /**
     * Preference names and keys are shared by getInfo, downloadAndApply and resetBundle; the
     * limits bound one download.
     */
    companion object {
        const val PREFS_CAP = "CapWebViewSettings"   // same prefs Capacitor reads
        const val KEY_CAP_BASE_PATH = "serverBasePath"
        const val PREFS_OTA = "ValmeDorOta"
        const val KEY_OTA_VERSION = "ota_version"
        /**
         * Holds the package's lastUpdateTime, recorded at the moment a bundle is activated.
         */
        const val KEY_APK_UPDATE_TIME = "apk_update_time"
        /** Native shell version, also bound into the signed manifest. */
        const val NATIVE_VERSION = "2.5"
        /**
         * Accepts 1 to 64 letters, digits, dots, underscores or hyphens. The version becomes part
         * of directory names with a suffix added, and a slash can never match, so it cannot add a
         * path segment.
         */
        private val SAFE_VERSION_RE = Regex("^[A-Za-z0-9._-]{1,64}$")
        /**
         * Exactly 64 hex digits, the 32-byte SHA-256 size; the input is lowercased before this
         * check because the computed digest is lowercase.
         */
        private val SHA256_RE = Regex("^[0-9a-fA-F]{64}$")
        /**
         * 15 MiB, which is 15,728,640 downloaded bytes.
         */
        private const val MAX_ZIP_BYTES = 15L * 1024L * 1024L
        /**
         * 25 MiB, which is 26,214,400 bytes, summed over every extracted file.
         */
        private const val MAX_UNZIPPED_BYTES = 25L * 1024L * 1024L
        /**
         * Counts every zip entry, including directory entries.
         */
        private const val MAX_ENTRIES = 200
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later calls; IO
     * dispatcher because the work is blocking network and disk.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Posts the delayed WebView switch or recreate onto the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** One-instance-at-a-time lock so two rapid taps can't race the dir swap. */
    private val updateInProgress = AtomicBoolean(false)

    /**
     * Drops any pending delayed switch or recreate so it cannot run against a destroyed bridge,
     * then cancels running coroutines.
     */
    override fun handleOnDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        scope.cancel()
        super.handleOnDestroy()
    }

    /**
     * Returns the install or update time in milliseconds. API 33+ needs the PackageInfoFlags
     * overload, and any lookup failure yields 0.
     */
    private fun currentApkUpdateTime(): Long =
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.lastUpdateTime
        } catch (_: Exception) {
            0L
        }

    /** Only HTTPS URLs without user info or a fragment are accepted. */
    private fun isAllowedBundleUrl(rawUrl: String): Boolean {
        return try {
            val u = URL(rawUrl)
            u.protocol == "https" &&
                u.userInfo == null &&
                u.ref == null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Verifies a SHA256withRSA signature against the public key in the APK's single signing
     * certificate. The signed message has four newline-terminated UTF-8 lines: a fixed tag,
     * NATIVE_VERSION, the version and the lowercase digest. A signature made for another native
     * version therefore does not verify. Any exception returns false, including zero or several
     * signers, bad Base64 or a non-RSA key.
     */
    private fun validManifest(version: String, digest: String, encoded: String): Boolean {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            // singleOrNull gives null for both an empty array and more than one signer, so both
            // are rejected.
            val signer = requireNotNull(packageInfo.signatures).singleOrNull()
            require(signer != null) { "Expected one APK signer" }
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(signer.toByteArray()))
            val signature = Signature.getInstance("SHA256withRSA").apply {
                initVerify(cert.publicKey)
                // Example: version "3.1" and digest "ab…" feed the bytes of
                // "ValmeDor-OTA-v1\n2.5\n3.1\nab…\n"; the signer must produce exactly this text.
                update("ValmeDor-OTA-v1\n$NATIVE_VERSION\n$version\n$digest\n".toByteArray(Charsets.UTF_8))
            }
            // A Base64 decode error throws IllegalArgumentException, which the catch turns into
            // false.
            signature.verify(Base64.decode(encoded, Base64.DEFAULT))
        } catch (_: Exception) { false }
    }

    // ---------------------------------------------------------------- getInfo
    @PluginMethod
    fun getInfo(call: PluginCall) {
        val otaPrefs = context.getSharedPreferences(PREFS_OTA, Context.MODE_PRIVATE)
        val capPrefs = context.getSharedPreferences(PREFS_CAP, Context.MODE_PRIVATE)
        val basePath = capPrefs.getString(KEY_CAP_BASE_PATH, "") ?: ""

        // A saved path only counts when it still holds index.html. So otaVersion is reported as ""
        // once the bundle dir is gone, even if the version key remains.
        val usingOta = basePath.isNotEmpty() &&
            File(basePath, "index.html").isFile

        call.resolve(JSObject().apply {
            put("nativeVersion", NATIVE_VERSION)
            put(
                "otaVersion",
                if (usingOta)
                    otaPrefs.getString(KEY_OTA_VERSION, "") ?: ""
                else
                    ""
            )
            put("usingOta", usingOta)
            put("handlesSystemInsets", true)
        })
    }

    // ----------------------------------------------------- openExternalUrl
    // Hands http(s) links to an external app via an ACTION_VIEW intent;
    // rejects the call if nothing can open the link.
    @PluginMethod
    fun openExternalUrl(call: PluginCall) {
        val url = call.getString("url")?.trim() ?: ""
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            call.reject("Invalid URL")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets startActivity succeed even when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            call.resolve(JSObject().put("opened", true))
        } catch (e: Exception) {
            // Covers ActivityNotFoundException when no installed app handles the link.
            call.reject("Could not open link: ${e.message ?: "unknown error"}")
        }
    }

    // ------------------------------------------------------ downloadAndApply
    @PluginMethod
    fun downloadAndApply(call: PluginCall) {
        val bundleUrl = call.getString("bundleUrl")?.trim() ?: ""
        val version = call.getString("version")?.trim() ?: ""
        // Lowercasing makes the value match both the lowercase hex computed later and the digest
        // line in the signed message.
        val expectedSha256 = call.getString("expectedSha256")?.trim()?.lowercase() ?: ""

        if (!isAllowedBundleUrl(bundleUrl)) {
            call.reject("Untrusted or non-HTTPS bundle URL")
            return
        }
        if (!version.matches(SAFE_VERSION_RE)) {
            call.reject("Invalid version identifier")
            return
        }
        if (!expectedSha256.matches(SHA256_RE)) {
            call.reject("Invalid bundle checksum format")
            return
        }
        val encodedSignature = call.getString("signature") ?: ""
        // All checks, including the signature, run before the lock is taken or any network I/O
        // starts, so a rejection here never touches updateInProgress.
        if (!validManifest(version, expectedSha256, encodedSignature)) {
            call.reject("Update manifest must be signed by the APK publisher")
            return
        }

        // Claims the shared flag atomically; the outer finally of the coroutine releases it.
        if (!updateInProgress.compareAndSet(false, true)) {
            call.reject("An update is already in progress")
            return
        }

        scope.launch {
            val otaRoot = File(context.filesDir, "ota_bundles")
            // The millisecond stamp makes every attempt's paths unique. With version "3.1" and
            // stamp 42 the paths are ota_bundles/3.1_tmp_42, ota_bundles/3.1_42 and
            // cache/valmedor_ota_42.zip.
            val stamp = System.currentTimeMillis()
            val tmpDir = File(otaRoot, "${version}_tmp_$stamp")
            val targetDir = File(otaRoot, "${version}_$stamp")
            val zipFile = File(context.cacheDir, "valmedor_ota_$stamp.zip")

            try {
                otaRoot.mkdirs()

                val conn = (URL(bundleUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                    // With redirects off, a 3xx arrives as a non-2xx code and is rejected, so only
                    // the checked https URL is ever read.
                    instanceFollowRedirects = false
                    requestMethod = "GET"
                    setRequestProperty("Cache-Control", "no-store")
                }
                // The value of this try is the hex digest. On a non-2xx code, return@launch still
                // runs this finally and the outer finally, but not the outer catch.
                val actualSha256 = try {
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        call.reject("Server returned HTTP $code")
                        return@launch
                    }

                    // Stream to disk while hashing on the fly.
                    val digest = MessageDigest.getInstance("SHA-256")
                    // The total is checked before the chunk is hashed or written, so the exception
                    // stops at the first chunk over the cap. The outer catch rejects with "Update
                    // failed: Update bundle exceeds size limit".
                    var downloaded = 0L
                    conn.inputStream.buffered().use { input ->
                        FileOutputStream(zipFile).use { output ->
                            val buf = ByteArray(8 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n == -1) break
                                downloaded += n
                                if (downloaded > MAX_ZIP_BYTES) {
                                    throw IllegalStateException("Update bundle exceeds size limit")
                                }
                                digest.update(buf, 0, n)
                                output.write(buf, 0, n)
                            }
                        }
                    }

                    // "%02x" turns each byte, negative ones included, into two lowercase hex
                    // digits: 32 bytes give 64 characters.
                    digest.digest().joinToString("") {
                        "%02x".format(it)
                    }
                } finally {
                    conn.disconnect()
                }
                // Integrity gate: never unzip or activate unverified bytes.
                if (actualSha256 != expectedSha256) {
                    // Thrown before tmpDir exists, so only the cached zip needs removing, which
                    // the finally does.
                    throw SecurityException("Bundle integrity check failed (checksum mismatch)")
                }

                // Unzip into the temp dir with path-traversal protection.
                tmpDir.mkdirs()
                val canonicalRoot = tmpDir.canonicalPath
                // The trailing separator keeps a sibling such as ota_bundles/3.1_tmp_42x from
                // passing a plain startsWith(canonicalRoot).
                val rootPrefix = canonicalRoot + File.separator
                var totalUnzipped = 0L
                var entryCount = 0

                ZipFile(zipFile).use { zip ->
                    val entries = zip.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        // The 201st entry throws before anything is written for it.
                        entryCount++
                        if (entryCount > MAX_ENTRIES) {
                            throw IllegalStateException("Too many files in update bundle")
                        }
                        // canonicalPath resolves ".." and symlinks. For example, entry "../x"
                        // resolves to ota_bundles/x, which lacks rootPrefix and is rejected.
                        val outFile = File(tmpDir, entry.name)
                        val canonicalOut = outFile.canonicalPath
                        // Entries such as "./" resolve to the root itself. They are skipped
                        // because they would otherwise fail the prefix test.
                        if (canonicalOut == canonicalRoot && entry.isDirectory) {
                            continue
                        }
                        // Reject entries that resolve outside the temp dir.
                        if (!canonicalOut.startsWith(rootPrefix)) {
                            throw SecurityException("Blocked unsafe path in bundle: ${entry.name}")
                        }
                        if (entry.isDirectory) {
                            outFile.mkdirs()
                            continue
                        }
                        // Parent dirs are created here because zips may list files without
                        // separate directory entries.
                        outFile.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(outFile).use { output ->
                                val buf = ByteArray(8 * 1024)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n == -1) break
                                    // The count uses bytes actually decompressed, not the size an
                                    // entry declares, and runs across all entries.
                                    totalUnzipped += n
                                    if (totalUnzipped > MAX_UNZIPPED_BYTES) {
                                        throw IllegalStateException(
                                            "Extracted bundle exceeds size limit"
                                        )
                                    }
                                    output.write(buf, 0, n)
                                }
                            }
                        }
                    }
                }

                // Sanity-check the extracted bundle before trusting it.
                val indexHtml = File(tmpDir, "index.html")
                val staticApp = File(tmpDir, "static/app.js")
                val versionJson = File(tmpDir, "version.json")
                // index.html and static/app.js must each be at least 100 bytes; version.json only
                // has to exist.
                if (!indexHtml.isFile || indexHtml.length() < 100 ||
                    !staticApp.isFile || staticApp.length() < 100 ||
                    !versionJson.isFile
                ) {
                    throw IllegalStateException("Downloaded bundle is incomplete")
                }

                // version.json must declare the SAME version we were told to
                // install — blocks a bundle from spoofing a different version.
                val declared = JSONObject(
                    versionJson.readText(Charsets.UTF_8)
                ).optString("web_version", "")
                // optString gives "" for a missing key, and SAFE_VERSION_RE requires at least one
                // character, so a version.json without web_version always fails here.
                if (declared != version) {
                    throw SecurityException("Bundle version mismatch")
                }

                // Swap in atomically: rename the temp dir into place. If the
                // rename fails, fall back to a copy.
                if (!tmpDir.renameTo(targetDir)) {
                    tmpDir.copyRecursively(targetDir, overwrite = true)
                    tmpDir.deleteRecursively()
                }

                // Persist the new bundle path and version.
                val previousBase = context
                    .getSharedPreferences(PREFS_CAP, Context.MODE_PRIVATE)
                    .getString(KEY_CAP_BASE_PATH, "") ?: ""

                val capPrefs = context.getSharedPreferences(PREFS_CAP, Context.MODE_PRIVATE)
                // commit() writes synchronously, so the new path is on disk before the call
                // resolves.
                capPrefs.edit()
                    .putString(KEY_CAP_BASE_PATH, targetDir.absolutePath)
                    .commit()

                context.getSharedPreferences(PREFS_OTA, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_OTA_VERSION, version)
                    .putLong(KEY_APK_UPDATE_TIME, currentApkUpdateTime())
                    .commit()

                // Keep only the newly active and immediately previous bundle.
                otaRoot.listFiles()?.forEach { old ->
                    if (old.absolutePath != targetDir.absolutePath &&
                        old.absolutePath != previousBase
                    ) {
                        old.deleteRecursively()
                    }
                }

                // Resolved before the WebView switch is posted, so the page receives the result
                // first.
                call.resolve(JSObject().apply {
                    put("updated", true)
                    put("version", version)
                })

                // Switch the WebView after a short delay so the result
                // reaches the page first.
                mainHandler.postDelayed({
                    val currentActivity = activity
                    // Skips the switch when the activity is gone or going.
                    if (currentActivity != null &&
                        !currentActivity.isFinishing &&
                        !currentActivity.isDestroyed
                    ) {
                        try {
                            bridge.setServerBasePath(targetDir.absolutePath)
                        } catch (_: Exception) {
                            // Ignored; the saved base path still applies
                            // on the next launch.
                        }
                    }
                }, 150)
            } catch (e: Exception) {
                // Best-effort cleanup of partial/failed downloads so a bad
                // bundle never lingers on disk.
                tmpDir.deleteRecursively()
                targetDir.deleteRecursively()
                call.reject("Update failed: ${e.message ?: "unknown error"}")
            } finally {
                // Runs on success, failure and the early HTTP return, so the flag is always
                // released and the temp zip is removed.
                zipFile.delete()
                updateInProgress.set(false)
            }
        }
    }

    // --------------------------------------------------------- resetBundle
    @PluginMethod
    fun resetBundle(call: PluginCall) {
        // Runs synchronously and shares the flag, so it cannot delete bundle dirs while a download
        // is writing them.
        if (!updateInProgress.compareAndSet(false, true)) {
            call.reject("An update is already in progress")
            return
        }
        try {
            val capPrefs = context.getSharedPreferences(PREFS_CAP, Context.MODE_PRIVATE)
            // With the key removed, getInfo reports usingOta false and an empty otaVersion.
            capPrefs.edit().remove(KEY_CAP_BASE_PATH).commit()
            context.getSharedPreferences(PREFS_OTA, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_OTA_VERSION)
                .commit()

            // Clear all downloaded bundles.
            File(context.filesDir, "ota_bundles").deleteRecursively()
            call.resolve(JSObject().apply { put("reset", true) })

            // Recreating the activity rebuilds the WebView once the result has been delivered.
            mainHandler.postDelayed({
                val currentActivity = activity
                if (currentActivity != null &&
                    !currentActivity.isFinishing &&
                    !currentActivity.isDestroyed
                ) {
                    currentActivity.recreate()
                }
            }, 150)
        } catch (e: Exception) {
            call.reject("Reset failed: ${e.message ?: "unknown error"}")
        } finally {
            // Released right away, although the recreate is still pending on the main handler.
            updateInProgress.set(false)
        }
    }
}
