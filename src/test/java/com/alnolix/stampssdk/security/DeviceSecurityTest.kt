/*
 * Runs StampsSDK.validateDeviceSecurity and startStamps against faked devices and checks the
 * resulting status, score, errors and toasts. Each device is put together from device(), which
 * sets android.os.Build fields and how many of the four shadowed host checks report suspicion,
 * plus realCamera or fakeCamera, which install camera2 characteristics, system features and
 * sensors. HostChecks and PlayServices keep their answers in companion fields, so those values
 * outlive a test; plainDevice resets both before each one. device() does not touch the camera or
 * sensors, so within a test a later device() call keeps whatever camera was installed earlier.
 */
package com.alnolix.stampssdk.security

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.graphics.ImageFormat
import android.util.Size
import android.util.SizeF
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.HostActivity
import com.alnolix.stampssdk.resetSdkState
import com.alnolix.stampssdk.sdk.StampsActivity
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.utils.security.EmulatorCheck
import com.alnolix.stampssdk.utils.security.EmulatorDetector
import com.alnolix.stampssdk.utils.security.SecurityStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The device check: identities through android.os.Build, the camera and sensors through Robolectric's camera2,
 * sensor and package managers. Four emulator checks read this machine (its files, CPU, network, heap) rather than
 * the device, and Play services cannot be installed: shadows answer for them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [DeviceSecurityTest.HostChecks::class, DeviceSecurityTest.PlayServices::class],
    instrumentedPackages = ["com.alnolix.stampssdk.utils.security", "com.google.android.gms.common"]
)
class DeviceSecurityTest {
    /**
     * A new test instance, and with it a new host activity, is made for each test; host.sdk is the
     * SDK under test and host.errors collects the failure messages compared in the blocked-start
     * test.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    @Before
    fun plainDevice() {
        // The companion values are static, so they are cleared here rather than left to their
        // initial values.
        HostChecks.suspicious = 0
        PlayServices.available = false
    }

    @After
    fun reset() = resetSdkState()

    @Test
    fun scoreFallsIntoAllowedWarningAndBlockedBands() {
        // emulator (build + 2 host checks = 3 of 5) without camera or sensors (2 of 5 camera checks)
        device("Fairphone", "FP5", emulatorBuild = true, hostChecks = 2)
        // This first call runs with no camera, no camera features and no sensors installed, which
        // the camera checks read as virtual.
        val blocked = host.sdk.validateDeviceSecurity()
        assertEquals(SecurityStatus.BLOCKED, blocked.validationStatus)
        assertEquals(0.28f, blocked.finalScore, 0.001f) // 0.6 * 0.4 + 0.4 * 0.6 - 0.2 for both
        assertFalse(blocked.isAllowed)

        // Only the camera changes here: the Build fields and host-check count are still those of
        // the emulator above.
        realCamera()
        val warned = host.sdk.validateDeviceSecurity()
        assertEquals(SecurityStatus.ALLOWED_WITH_WARNING, warned.validationStatus)
        // This is the same formula with a full camera score and no penalty: 0.6 * 0.4 + 0.4 * 1.0
        // = 0.64, inside the warning band.
        assertEquals(0.64f, warned.finalScore, 0.001f)
        assertTrue(warned.isAllowed)

        // The camera from realCamera stays in place, so this is a plain release build with a real
        // camera: nothing is flagged and the score is 1.0.
        device("Fairphone", "FP5")
        val allowed = host.sdk.validateDeviceSecurity()
        assertEquals(SecurityStatus.ALLOWED, allowed.validationStatus)
        assertEquals(1.0f, allowed.finalScore, 0.001f)
        assertFalse(allowed.emulatorResult!!.isEmulator || allowed.virtualCameraResult!!.isVirtual)
    }

    @Test
    fun knownDevicesAndTrustedBrandsSkipTheDetectors() {
        // no camera: the detectors would call it virtual
        device("samsung", "SM-G991B", hardware = "exynos2100")
        // The device is recognised by its model and hardware and allowed at 1.0 before any
        // detector runs, which is why emulatorResult stays null even without a camera.
        val known = host.sdk.validateDeviceSecurity()
        assertEquals(SecurityStatus.ALLOWED, known.validationStatus)
        assertEquals(1.0f, known.finalScore)
        assertNull(known.emulatorResult)

        // Play services count as present from here to the end of this test; plainDevice turns them
        // off again before the next test.
        PlayServices.available = true
        device("Google", "Pixel 9")
        val trusted = host.sdk.validateDeviceSecurity()
        assertEquals(SecurityStatus.ALLOWED_TRUSTED_BRAND, trusted.validationStatus)
        assertEquals(0.95f, trusted.finalScore)
        assertNull(trusted.emulatorResult)

        // an emulator's build, or a brand under 0.9, goes through the detectors
        device("Google", "sdk_gphone64_x86_64", hardware = "ranchu", emulatorBuild = true)
        // PlayServices.available is still true for both of these calls, so what sends them through
        // the detectors is the emulator fingerprint in the first and the brand in the second.
        assertNotNull(host.sdk.validateDeviceSecurity().emulatorResult)
        device("Xiaomi", "Redmi Note 13")
        assertNotNull(host.sdk.validateDeviceSecurity().emulatorResult)
    }

    @Test
    fun blockedStartNamesWhatWasDetectedAndAWarningStillOpensTheScanner() {
        // The permission and the embedded initialisation are set once; each startStamps call after
        // this is decided by the device set up just before it.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        StampsSDK.initializeEmbedded("parent-token-0123456789", "session-1")

        device("Fairphone", "FP5", emulatorBuild = true, hostChecks = 2) // no camera
        // An emulator build plus two host checks makes 3 of 5, and no camera is installed yet, so
        // the first error names both findings.
        host.sdk.startStamps(1)
        device("Fairphone", "FP5", emulatorBuild = true) // 1 of 5 emulator checks: no emulator
        // fakeCamera adds camera id 0 with only a LEGACY hardware level; it runs before
        // realCamera, which then replaces that id.
        fakeCamera()
        host.sdk.startStamps(1)
        device("Fairphone", "FP5", emulatorBuild = true, hostChecks = 4)
        realCamera()
        // The build plus all four host checks flag an emulator, while realCamera makes the camera
        // look real, so this start gives the emulator message alone.
        host.sdk.startStamps(1)

        assertEquals(
            listOf("Emulator with virtual camera detected", "Virtual camera detected", "Emulator detected")
                .map { "Device security validation failed: $it" },
            host.errors
        )
        // The latest toast comes from the last blocked start, the emulator-only one.
        assertEquals("Acceso denegado: emulador detectado", ShadowToast.getTextOfLatestToast())
        // An empty nextStartedActivity shows that none of the three blocked starts launched an
        // activity.
        assertNull(shadowOf(host).nextStartedActivity)

        device("Fairphone", "FP5", emulatorBuild = true, hostChecks = 2) // 0.64: warning
        host.sdk.startStamps(1)
        assertEquals("Advertencia de seguridad: procede con precaución", ShadowToast.getTextOfLatestToast())
        // The warned start is the first one to launch StampsActivity, and the error list stays at
        // three, so a warning adds no error.
        val scanner = shadowOf(host).nextStartedActivity
        assertEquals(StampsActivity::class.java.name, scanner.component?.className)
        // init_process carries the argument that was given to startStamps.
        assertEquals(1, scanner.getIntExtra("init_process", -1))
        assertEquals(3, host.errors.size)
    }

    @Test
    fun performanceCheckCountsTheDevicesMemoryNotTheHeap() {
        // Sets only totalMem on the shadow memory info, runs the real checkPerformanceIndicators
        // with HostChecks bypassed, and returns the low-memory detail if the check reported one.
        fun lowMemory(totalMem: Long): String? {
            shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().also { it.totalMem = totalMem })
            // the check itself, not HostChecks' answer for it
            val check = Shadow.directlyOn<EmulatorCheck, EmulatorDetector>(EmulatorDetector(context), EmulatorDetector::class.java, "checkPerformanceIndicators")
            return check.details.firstOrNull { it.startsWith("Memoria total muy baja") }
        }

        assertNull(lowMemory(8L shl 30))
        // 256L shl 20 is 268435456 bytes, which the detail reports as 256MB; 8L shl 30 is 8 GB and
        // produces no such detail.
        assertEquals("Memoria total muy baja: 256MB", lowMemory(256L shl 20))
    }

    /**
     * Sets the Build identity and the host-check count. emulatorBuild only swaps the fingerprint
     * for a generic userdebug, test-keys one, which the test comments count as one of the five
     * emulator checks. The brand is the manufacturer in lower case, and device and product are
     * always phone. hostChecks runs from 0 to 4, because HostChecks has four checks.
     */
    private fun device(manufacturer: String, model: String, hardware: String = "qcom", emulatorBuild: Boolean = false, hostChecks: Int = 0) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(manufacturer.lowercase())
        ShadowBuild.setModel(model)
        ShadowBuild.setHardware(hardware)
        ShadowBuild.setDevice("phone")
        ShadowBuild.setProduct("phone")
        ShadowBuild.setFingerprint(if (emulatorBuild) "generic/phone/phone:15/AP3A/1:userdebug/test-keys" else "$manufacturer/phone/phone:15/AP3A/1:user/release-keys")
        HostChecks.suspicious = hostChecks
    }

    /** A phone camera: features, a FULL-level camera with autofocus, flash, stabilisation, zoom, full JPEG/YUV sizes, and sensors. */
    private fun realCamera() {
        // Features are set on the package manager, characteristics on a camera2 camera, and
        // sensors on the sensor manager, so every source the camera checks read is filled in.
        val packages = shadowOf(context.packageManager)
        listOf(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_AUTOFOCUS, PackageManager.FEATURE_CAMERA_FLASH)
            .forEach { packages.setSystemFeature(it, true) }
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0, 1, 3))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 4))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(0, 1))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
            // the map takes the HAL's formats: JPEG is BLOB (0x21), YUV_420_888 keeps its number
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, Size(4000, 3000)).addOutputSize(BLOB, Size(1920, 1080)).addOutputSize(BLOB, Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080)).build())
        }
        // The camera list is non-empty when fakeCamera ran earlier in the same test; id 0 is
        // removed so that these characteristics take its place.
        if ((context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList.isNotEmpty()) cameras().removeCamera("0")
        cameras().addCamera("0", characteristics)
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Four motion and environment sensors are added, each given a vendor name through its
        // private mVendor field.
        for (type in listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT)) {
            sensors.addSensor(ShadowSensor.newInstance(type).also { ReflectionHelpers.setField(it, "mVendor", "Bosch") })
        }
    }

    /** A camera reporting none of a real one's traits (LEGACY level, no autofocus, flash, zoom or stream sizes). */
    private fun fakeCamera() {
        // Unlike realCamera, this sets no features, sensors or stream map, and it does not remove
        // an existing camera 0.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        cameras().addCamera("0", characteristics)
    }

    private val BLOB = 0x21

    /**
     * The shadow is fetched anew on each call from the application's camera service, so realCamera
     * and fakeCamera edit the same camera list.
     */
    private fun cameras() = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)

    /** The emulator checks that read this machine instead of the device: the first [suspicious] of them report suspicion. */
    @Implements(EmulatorDetector::class)
    class HostChecks {
        // This is how many of the four checks report suspicion, counted from the first; device()
        // sets it and plainDevice clears it.
        companion object { var suspicious = 0 }

        // Index i is suspicious when i < suspicious. With suspicious = 2, System Files and
        // Hardware Properties each list their own name as a detail, and the other two report no
        // details.
        private fun check(index: Int, name: String) = EmulatorCheck(name, index < suspicious, if (index < suspicious) listOf(name) else emptyList(), name)

        // The order of these four decides which checks are flagged first as suspicious grows.
        @Implementation fun checkSystemFiles() = check(0, "System Files")
        @Implementation fun checkHardwareProperties() = check(1, "Hardware Properties")
        @Implementation fun checkNetworkInterfaces() = check(2, "Network Interfaces")
        @Implementation fun checkPerformanceIndicators() = check(3, "Performance Indicators")
    }

    /** Whether Google Play services are installed on the device. */
    @Implements(GoogleApiAvailability::class)
    class PlayServices {
        /**
         * This is static like HostChecks.suspicious, and only the trusted-brand test sets it to
         * true.
         */
        companion object { var available = false }

        /**
         * The context argument is ignored, so the answer depends only on available.
         */
        @Implementation fun isGooglePlayServicesAvailable(context: Context): Int =
            if (available) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING
    }
}
