/*
 * Runs the ValmeDorUpdater plugin against a local HTTPS server that serves a temporary folder,
 * using bundles that serve builds and signs. The signed text joins a fixed header, the native
 * version 2.5, the bundle version and the bundle's SHA-256, and it is signed with the publisher
 * key. Host installs the publisher certificate as the app's signature, which the plugin checks the
 * signature against. A successful downloadAndApply points the WebView's server base path at the
 * unpacked bundle until resetBundle. The tests check each rejection, and that rejected bundles
 * leave usingOta false.
 */
package com.valmedor.fitness

import android.content.Intent
import com.sun.net.httpserver.HttpsServer
import com.valmedor.stubs.OtaServer
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val host = Host()
    /**
     * This is the folder the server serves. serve writes bundle.zip here, and a test may overwrite
     * it.
     */
    private val served: Path = Files.createTempDirectory("ota")
    /**
     * Port 0 picks a free port, which serve reads back from server.address.
     */
    private val server: HttpsServer = OtaServer.start(0, served, Path.of("stubs/ota/localhost.p12"))

    /**
     * Stops the server after each test so that its port is released.
     */
    @After
    fun stopServer() = server.stop(0)

    /**
     * settle waits up to 20 seconds, so a download that never answers fails the test here.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = host.call("ValmeDorUpdater", method, options)!!

    /** Serves a bundle zip as bundle.zip; returns downloadAndApply's options, signed by the publisher for signedVersion. */
    private fun serve(
        version: String = "3.1",
        declared: String = version,
        signedVersion: String = version,
        extra: String? = null,
    ): JSONObject {
        // The zip holds an index page, a script and a version.json that declares `declared`. extra
        // adds one more entry under that name, such as an unsafe path.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                val files = mapOf(
                    "index.html" to "<!doctype html><title>ValmeDor</title>".padEnd(120, ' '),
                    "static/app.js" to "console.log('ValmeDor');".padEnd(120, ' '),
                    "version.json" to """{"web_version":"$declared"}""",
                ) + listOfNotNull(extra?.let { it to "x" })
                for ((name, text) in files) {
                    z.putNextEntry(ZipEntry(name))
                    z.write(text.toByteArray())
                }
            }
        }.toByteArray()
        Files.write(served.resolve("bundle.zip"), zip)
        // Computes the lowercase hex SHA-256 of the exact zip bytes, which is sent as
        // expectedSha256 and also signed.
        val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        // Strips the PEM armour lines and whitespace, leaving the base64 PKCS#8 key.
        val pem = Files.readString(Path.of("stubs/ota/publisher-key.pem")).replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(key)
            // The signed text binds the header, native version 2.5, signedVersion and the hash. A
            // signedVersion that differs from version gives a signature that does not match the
            // options.
            update("ValmeDor-OTA-v1\n2.5\n$signedVersion\n$sha\n".toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        // bundleUrl is not part of the signed text, so a test can change it and keep a valid
        // signature.
        return JSONObject()
            .put("bundleUrl", "https://localhost:${server.address.port}/bundle.zip")
            .put("version", version)
            .put("expectedSha256", sha)
            .put("signature", signature)
    }

    @Test
    fun getInfoTellsTheNativeVersionAndNoBundle() {
        val info = call("getInfo").getJSONObject("data")
        // With no bundle installed, otaVersion is the empty string.
        assertEquals("2.5", info.getString("nativeVersion"))
        assertEquals("", info.getString("otaVersion"))
        assertFalse(info.getBoolean("usingOta"))
        assertTrue(info.getBoolean("handlesSystemInsets"))
    }

    @Test
    fun openExternalUrlHandsWebLinksToAnotherApp() {
        // An https link is handed to an ACTION_VIEW activity, while other schemes such as ftp are
        // rejected.
        assertTrue(call("openExternalUrl", JSONObject().put("url", "https://example.org/plan")).getJSONObject("data").getBoolean("opened"))
        val started = host.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/plan", started.dataString)

        assertEquals("Invalid URL", call("openExternalUrl", JSONObject().put("url", "ftp://example.org")).rejection())
    }

    @Test
    fun resetBundleRecreatesTheActivity() {
        val before = host.activity
        // Reset recreates MainActivity, so Host.activity returns a new instance.
        assertTrue(call("resetBundle").getJSONObject("data").getBoolean("reset"))
        assertNotSame(before, host.activity)
    }

    @Test
    fun downloadAndApplyInstallsASignedBundleUntilReset() {
        val answer = call("downloadAndApply", serve()).getJSONObject("data")
        assertTrue(answer.getBoolean("updated"))
        assertEquals("3.1", answer.getString("version"))
        // The WebView now serves from the unpacked bundle, in a folder whose name starts with the
        // version and an underscore.
        assertTrue(host.activity.bridge.serverBasePath.contains("/ota_bundles/3.1_"))
        val info = call("getInfo").getJSONObject("data")
        assertEquals("3.1", info.getString("otaVersion"))
        assertTrue(info.getBoolean("usingOta"))

        // After reset the WebView no longer serves the bundle, and getInfo reports the built-in
        // one again.
        call("resetBundle")
        assertFalse(call("getInfo").getJSONObject("data").getBoolean("usingOta"))
    }

    @Test
    fun downloadAndApplyTakesOnlyWhatThePublisherSignedOverHttps() {
        // The bundle is signed for 3.0 but offered as 3.1, so the signature does not cover these
        // options.
        assertEquals(
            "Update manifest must be signed by the APK publisher",
            call("downloadAndApply", serve(signedVersion = "3.0")).rejection(),
        )
        val options = serve()
        // The https check rejects the call before any download, even though the signature is
        // valid.
        assertEquals(
            "Untrusted or non-HTTPS bundle URL",
            call("downloadAndApply", JSONObject(options.toString()).put("bundleUrl", "http://localhost/bundle.zip")).rejection(),
        )
        // The signature and expected hash still describe the real zip while the served bytes
        // change, so only the checksum check can fail.
        Files.write(served.resolve("bundle.zip"), byteArrayOf(1, 2, 3))
        assertEquals(
            "Update failed: Bundle integrity check failed (checksum mismatch)",
            call("downloadAndApply", options).rejection(),
        )
    }

    @Test
    fun downloadAndApplyRejectsUnsafeOrMislabelledBundles() {
        // An entry named ../x is refused while the bundle is unpacked.
        assertEquals(
            "Update failed: Blocked unsafe path in bundle: ../x",
            call("downloadAndApply", serve(extra = "../x")).rejection(),
        )
        // A version.json declaring 3.2, in a bundle signed and offered as 3.1, is refused.
        assertEquals("Update failed: Bundle version mismatch", call("downloadAndApply", serve(declared = "3.2")).rejection())
        // Neither rejected bundle was put into use.
        assertFalse(call("getInfo").getJSONObject("data").getBoolean("usingOta"))
    }
}
