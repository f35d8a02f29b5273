/*
 * Drives the ValmeDorShare plugin through Host, sending a small fixed byte array as base64. It
 * checks what another app would see: the MediaStore row and content written by saveImageToGallery,
 * and the chooser and readable FileProvider uri started by shareImage. Filenames are checked
 * through savedName, which reads back the display name the plugin stored. Failures are checked by
 * their rejection messages.
 */
package com.valmedor.fitness

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val host = Host()
    /**
     * These are the bytes every test sends; base64 is their encoding as the web layer would pass
     * it.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 13)
    private val base64 = Base64.getEncoder().encodeToString(png)

    /**
     * Builds the options from pairs. The non-null assertion holds because these methods answer
     * without waiting for the user.
     */
    private fun call(method: String, vararg options: Pair<String, Any>) =
        host.call("ValmeDorShare", method, JSONObject(options.toMap()))!!

    /**
     * Saves the image with the given options and returns the DISPLAY_NAME that MediaStore holds
     * for it.
     */
    private fun savedName(vararg options: Pair<String, Any>): String {
        val uri = Uri.parse(call("saveImageToGallery", "base64" to base64, *options).getJSONObject("data").getString("uri"))
        return host.app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
    }

    @Test
    fun saveImageToGalleryWritesThePngIntoDcimValmeDor() {
        // A data: URL prefix is accepted and stripped, and "My Run!" is saved as My_Run_.png.
        val data = call("saveImageToGallery", "base64" to "data:image/png;base64,$base64", "filename" to "My Run!")
            .getJSONObject("data")
        assertTrue(data.getBoolean("saved"))
        assertEquals("DCIM/ValmeDor", data.getString("album"))
        val uri = Uri.parse(data.getString("uri"))
        assertEquals("content", uri.scheme)
        assertEquals("media", uri.authority)

        // is_pending 0 means the row was published after writing. The byte count matches what was
        // sent.
        assertEquals(
            "_display_name My_Run_.png, relative_path DCIM/ValmeDor, mime_type image/png, is_pending 0, ${png.size} bytes",
            host.mediaRow(uri),
        )
        assertArrayEquals(png, host.read(uri))
    }

    @Test
    fun shareImageOpensTheChooserWithAReadableContentUri() {
        assertTrue(
            call("shareImage", "base64" to base64, "filename" to "card.PNG", "title" to "Leg day", "text" to "New PR")
                .getJSONObject("data").getBoolean("shared"),
        )
        val chooser = host.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals("Leg day", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("New PR", send.getStringExtra(Intent.EXTRA_TEXT))
        // The read grant lets the receiving app open the stream.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream comes from the app's FileProvider rather than MediaStore, and it reads back
        // the same bytes.
        assertEquals("com.valmedor.fitness.fileprovider", stream.authority)
        assertArrayEquals(png, host.read(stream))
    }

    @Test
    fun fileNamesAreMadeSafeAndEndInPng() {
        // A missing filename, or one made only of dots, falls back to ValmeDor-Workout.png.
        assertEquals("ValmeDor-Workout.png", savedName())
        assertEquals("ValmeDor-Workout.png", savedName("filename" to "..."))
        // "../a b" is saved as _a_b.png, with no path separator left in the name.
        assertEquals("_a_b.png", savedName("filename" to "../a b"))
        // An uppercase .PNG ending counts as a png ending, so nothing is appended.
        assertEquals("card.PNG", savedName("filename" to "card.PNG"))
        // Long names are cut to 80 characters before .png is added.
        assertEquals("x".repeat(80) + ".png", savedName("filename" to "x".repeat(100)))
    }

    @Test
    fun missingBadOrOversizedImagesAreRejected() {
        // Empty and blank data fail before decoding, with the same message from both methods.
        assertEquals("Missing image data", call("saveImageToGallery", "base64" to "").rejection())
        assertEquals("Missing image data", call("shareImage", "base64" to " ").rejection())
        // Undecodable text fails with each method's own prefix.
        assertTrue(call("saveImageToGallery", "base64" to "not base64!").rejection().startsWith("Save to Photos failed: "))
        assertTrue(call("shareImage", "base64" to "not base64!").rejection().startsWith("Share failed: "))
        // 20 MiB plus four base64 characters is refused with a different message from the
        // decoded-size check below. So the text length is limited before decoding.
        assertEquals(
            "Save to Photos failed: Image exceeds maximum allowed size",
            call("saveImageToGallery", "base64" to "A".repeat(2 * 10 * 1024 * 1024 + 4)).rejection(),
        )
        // One byte over 10 MiB once decoded is refused, and the message gives the decoded size.
        assertEquals(
            "Save to Photos failed: Invalid image size (${10 * 1024 * 1024 + 1} bytes)",
            call("saveImageToGallery", "base64" to Base64.getEncoder().encodeToString(ByteArray(10 * 1024 * 1024 + 1))).rejection(),
        )
    }
}
