package com.alnolix.stampssdk.sdk

import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import androidx.core.content.FileProvider
import com.alnolix.stampssdk.HostActivity
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.DevicePerformanceDetector
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The scanner settings (StampsSDK setters) and the scan screen's rules that use them. The rules live in private
 * members of ScanStampsActivity; they are called by reflection on an attached, not created, activity.
 */
@RunWith(RobolectricTestRunner::class)
class ScannerSettingsTest {
    private val sdk = Robolectric.buildActivity(HostActivity::class.java).setup().get().sdk
    private val scan = Robolectric.buildActivity(ScanStampsActivity::class.java).get()
    private val defaults = listOf(Constants.ALIGNMENT_TOLERANCE, Constants.MASK_SIZE, Constants.CROP_MARGIN, Constants.CAPTURE_DELAY)

    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun restoreSettings() {
        Constants.ALIGNMENT_TOLERANCE = defaults[0]
        Constants.MASK_SIZE = defaults[1]
        Constants.CROP_MARGIN = defaults[2]
        Constants.CAPTURE_DELAY = defaults[3]
    }

    @Test
    fun settersClampToTheirRanges() {
        sdk.setAlignmentTolerance(150); sdk.setMaskSize(30); sdk.setCropMargin(200); sdk.setCaptureDelay(15000)
        assertEquals(listOf(100, 50, 170, 10000), listOf(sdk.getAlignmentTolerance(), sdk.getMaskSize(), sdk.getCropMargin(), sdk.getCaptureDelay()))

        sdk.setAlignmentTolerance(-5); sdk.setMaskSize(120); sdk.setCropMargin(-1); sdk.setCaptureDelay(-1)
        assertEquals(listOf(0, 100, 0, 0), listOf(sdk.getAlignmentTolerance(), sdk.getMaskSize(), sdk.getCropMargin(), sdk.getCaptureDelay()))
    }

    @Test
    fun cornersAreValidInsideTheGuidelinesThatMaskSizeAndToleranceSet() {
        // 1000x1000 frame; mask 70 puts the guidelines at x 185..815, y 325..675
        val inner = box(200, 340, 800, 660)
        val wider = box(150, 340, 850, 660)

        sdk.setMaskSize(70); sdk.setAlignmentTolerance(0)
        assertTrue(corners(inner).allCornersValid)
        assertEquals(0, corners(wider).validCornerCount)

        // full tolerance widens every edge by 0.15 of the frame
        sdk.setAlignmentTolerance(100)
        assertTrue(corners(wider).allCornersValid)

        // a smaller mask pulls the guidelines in (x 275..725)
        sdk.setMaskSize(50); sdk.setAlignmentTolerance(0)
        assertEquals(0, corners(inner).validCornerCount)
    }

    @Test
    fun captureIsCroppedToTheGuidelinesResizedByCropMargin() {
        // default mask 60 and tolerance 80 give guidelines x 0.11..0.89, y 0.23..0.77
        val picture = gradientPicture(1000, 1600)

        sdk.setCropMargin(150) // 0.8 of the guidelines: x 0.188..0.812, y 0.284..0.716
        assertCrop(picture, x = 188, y = 454, width = 624, height = 691)

        sdk.setCropMargin(0) // 1.5 of the guidelines, capped at 0.9 x 0.7
        assertCrop(picture, x = 50, y = 240, width = 900, height = 1120)
    }

    @Test
    fun deviceTierSetsStabilityFramesFrameIntervalAndLowEnd() {
        device("ZTE", "Blade A51", totalGb = 8.0)
        assertEquals(1, scan.call<Int>("calculateRequiredStabilityCount"))
        device("Nokia", "C21", totalGb = 2.0)
        // ultra low end (<= 2.5 GB) needs <= 8 cores; with more it is still low end by RAM
        assertEquals(if (Runtime.getRuntime().availableProcessors() <= 8) 1 else 2, scan.call<Int>("calculateRequiredStabilityCount"))
        device("samsung", "Galaxy A52", totalGb = 6.0)
        assertEquals(2, scan.call<Int>("calculateRequiredStabilityCount"))
        device("Google", "Pixel 8", totalGb = 8.0)
        assertEquals(3, scan.call<Int>("calculateRequiredStabilityCount"))
        assertFalse(DevicePerformanceDetector.isLowEndDevice(scan))

        // analyse every 2nd frame on a roomy phone, every 5th under 2 GB
        val intervals = listOf(8.0 to 2.0, 8.0 to 5.0, 3.0 to 1.0, 1.5 to 0.5).map { (total, used) ->
            device("Google", "Pixel 8", totalGb = total, usedGb = used)
            scan.call<Int>("getFrameProcessingInterval")
        }
        assertEquals(listOf(2, 3, 4, 5), intervals)

        // two of RAM, cores, API level and a known low-end model
        device("samsung", "SM-A105F", totalGb = 2.0)
        assertTrue(DevicePerformanceDetector.isLowEndDevice(scan))
    }

    private fun box(left: Int, top: Int, right: Int, bottom: Int) = listOf(Point(left, top), Point(right, top), Point(right, bottom), Point(left, bottom))

    private fun corners(corners: List<Point>) =
        scan.call<ScanStampsActivity.CornerValidationResult>("validateIndividualCorners", corners, 1000, 1000)

    private fun assertCrop(picture: File, x: Int, y: Int, width: Int, height: Int) {
        val uri = scan.applyCropBasedOnGuidelines(picture)
        val crop = scan.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals("cropped_${picture.name}", uri.lastPathSegment)
        assertEquals(width.toFloat(), crop.width.toFloat(), 2f)
        assertEquals(height.toFloat(), crop.height.toFloat(), 2f)
        // the picture's red and green code x and y: the crop's first pixel tells where it starts
        val first = crop.getPixel(2, 2)
        assertEquals(x + 2f, Color.red(first) * 1000 / 255f, 8f)
        assertEquals(y + 2f, Color.green(first) * 1600 / 255f, 14f)
    }

    /** A JPEG whose red channel grows with x and green with y. */
    private fun gradientPicture(width: Int, height: Int): File {
        val pixels = IntArray(width * height) { Color.rgb((it % width) * 255 / width, (it / width) * 255 / height, 128) }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        return File(scan.cacheDir, "capture.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    private fun device(manufacturer: String, model: String, totalGb: Double, usedGb: Double = totalGb / 2) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
        ShadowBuild.setDevice(model.lowercase())
        val gb = 1024L * 1024 * 1024
        shadowOf(scan.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = (totalGb * gb).toLong()
            availMem = ((totalGb - usedGb) * gb).toLong()
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> ScanStampsActivity.call(name: String, vararg args: Any): T =
        ScanStampsActivity::class.java.declaredMethods.single { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(this, *args) as T
}
