/*
 * Builds oversized JPEGs in the app cache, shares them through the SDK's FileProvider authority,
 * and checks ImageCompressor's single and pair entry points against a 10 MB budget. Each picture
 * is a real 1200x800 JPEG padded with APP15 segments, so its byte size can pass any threshold
 * while it still decodes to the same dimensions. The pair test reads the returned Uris back
 * through the ContentResolver to get their sizes and pixels.
 */
package com.alnolix.stampssdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 10 MB budget for the images handed back: under it they pass as they are, over it they are re-encoded. */
@RunWith(RobolectricTestRunner::class)
class ImageCompressorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun imageUnderTheLimitIsReturnedAsItIs() {
        val face = picture("face.jpg", metadataBytes = 6 * MB)

        // 6 MB of padding stays under the budget, so the very same Uri must come back.
        assertEquals(face, ImageCompressor.validateAndCompressSingleIfNeeded(context, face, "face"))
    }

    @Test
    fun pairOverTheLimitTogetherIsReencodedUnderIt() {
        // 6 MB each: under the limit alone, over it together
        val front = picture("front.jpg", metadataBytes = 6 * MB)
        val back = picture("back.jpg", metadataBytes = 6 * MB)

        val (newFront, newBack) = ImageCompressor.validateAndCompressPairIfNeeded(context, front, back, "original")

        assertNotEquals(front, newFront)
        assertNotEquals(back, newBack)
        // Only the combined size is bounded, not each file on its own.
        assertTrue(size(newFront!!) + size(newBack!!) < 10 * MB)
        val decoded = context.contentResolver.openInputStream(newFront)!!.use { BitmapFactory.decodeStream(it) }
        // Re-encoding shrinks the bytes but not the pixels, so the front still decodes at its
        // original 1200x800.
        assertEquals(1200 to 800, decoded.width to decoded.height)
    }

    private fun size(uri: Uri) = context.contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize }

    /** A 1200x800 JPEG in the cache carrying [metadataBytes] of APP15 segments (as a phone's maker notes would). */
    private fun picture(name: String, metadataBytes: Int): Uri {
        val bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(180, 170, 160)) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val file = File(context.cacheDir, name)
        file.outputStream().buffered().use { out ->
            out.write(jpeg, 0, 2) // SOI
            val segment = ByteArray(65533)
            // Each segment costs 65537 bytes (marker, length and data). For 6 MB this gives
            // 6291456 / 65537 = 95, plus one makes 96 segments, or 6291552 bytes, just over 6 MB.
            repeat(metadataBytes / (segment.size + 4) + 1) {
                out.write(byteArrayOf(0xFF.toByte(), 0xEF.toByte(), 0xFF.toByte(), 0xFF.toByte())) // APP15, length 65535
                out.write(segment)
            }
            out.write(jpeg, 2, jpeg.size - 2)
        }
        return FileProvider.getUriForFile(context, "${context.packageName}.stampssdk.provider", file)
    }

    private companion object {
        const val MB = 1024 * 1024
    }
}
