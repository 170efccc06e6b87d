/*
 * Runs each job end to end through AndroidHost, which parses an argument string, drives
 * ExampleActivity and the SDK's screens, and records the finished activities, server calls and
 * spans. The assertions read ExampleActivity.received (the listener calls) and results, each
 * finished screen's result Intent, the JPEG files behind the returned URIs, toasts, and views.
 * StampsSDK's companion, Constants, the camera provider, CameraFrames and TelemetryService outlive
 * a test, so reset() runs both before and after every test. The helpers at the end decode URIs as
 * JPEGs and compare crops with their originals by sampling 15×15 pixel means.
 */
package com.alnolix.stampssdk.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.resetSdkState
import com.alnolix.stampssdk.sdk.PreviewValidationActivity
import com.alnolix.stampssdk.sdk.ScanStampsActivity
import com.alnolix.stampssdk.sdk.StampsActivity
import com.alnolix.stampssdk.telemetry.TelemetryService
import com.alnolix.stampssdk.ui.view.ValidationKycActivity
import com.alnolix.stampssdk.ui.view.ValidationLicenseActivity
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.security.SecurityStatus
import io.opentelemetry.api.GlobalOpenTelemetry
import java.io.File
import java.text.SimpleDateFormat
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.CameraFrames

/**
 * The jobs of PLAN.md section 1, each run from the start as the example runs it: ExampleActivity builds StampsSDK and
 * AndroidHost plays Android's part (activities, permission, taps), with the stand-in camera, runtimes and server.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Replaced by each run() call, so after a test calls run() twice it holds only the second
     * host.
     */
    private lateinit var host: AndroidHost

    companion object {
        /** front.jpg, back.jpg, passport.jpg: landscape sensor frames whose upright picture is 960x1280. */
        val cards: List<File> by lazy { Cards.draw(File("target/jobs/cards")) }
        /**
         * The cards are drawn once per test class into target/jobs/cards, on first use.
         */
        val front get() = cards[0]
        val back get() = cards[1]
        const val FRONT_ORIGINAL = "uri_front_original"
        /**
         * Same order as the URIs PhotoVideoCameraSDK passes to its listener. The tests zip and
         * compare this list with results.values.drop(1), so that order must not change.
         */
        val KEYS = listOf(FRONT_ORIGINAL, "uri_front_crop", "uri_back_original", "uri_back_crop", "uri_front_face_crop")
    }

    /** StampsSDK's companion, the Constants flags, the camera, and telemetry are process-wide: each test starts from none. */
    @Before
    @After
    fun reset() {
        resetSdkState()
        with(Constants) {
            // embeddedIneCapture's crop fractions assume CROP_MARGIN 150 and the default
            // guidelines set here.
            ALIGNMENT_TOLERANCE = 80; MASK_SIZE = 60; CROP_MARGIN = 150; CAPTURE_DELAY = 1500; CAMERA_FACING = CameraFacing.BACK
            SHOW_CONFIG_PANEL = false; SHOW_DEBUG_MODE = false; SHOW_IMAGE_SIZE = false; SHOW_PREVIEW = false
            AUTO_STAMPS_CLASSIFICATION = false; ENABLE_INE_SIDE_CLASSIFICATION = false; ENABLE_VALIDATION_SERVICE = false
            ENABLE_SECURITY_VALIDATION = true
        }
        // Unbinds every camera use case the previous test's activities left bound to the
        // process-wide provider.
        ProcessCameraProvider.getInstance(app).get().unbindAll()
        CameraFrames.back = null
        CameraFrames.front = null
        // Clears the frames queued for both cameras and the rest of CameraFrames' state, including
        // the torch flag that the flash test polls.
        CameraFrames.reset()
        GlobalOpenTelemetry.resetForTest()
        // Nulls the private singleton field, so the next TelemetryService.getInstance builds a new
        // service.
        TelemetryService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun embeddedIneCaptureReturnsBothSidesTheirCropsAndTheFace() {
        val example = run("--front $front --back $back")

        // A single success call, and no error call, reached the listener.
        assertEquals(listOf("onSuccessStamps(typeProcess=1)"), example.received)
        // The first results entry is dropped; the remaining five are the URIs, in KEYS order.
        val uris = example.results!!.values.drop(1)
        // what ScanStampsActivity returned, StampsActivity hands on with the process type, and the listener receives
        val scan = resultOf<ScanStampsActivity>()
        val stamps = resultOf<StampsActivity>()
        assertEquals(listOf(Activity.RESULT_OK, Activity.RESULT_OK), listOf(scan.resultCode, stamps.resultCode))
        assertEquals(uris, KEYS.map { scan.uri(it) })
        assertEquals(uris, KEYS.map { stamps.uri(it) })
        // The extra name is spelled as StampsActivity writes it.
        assertEquals(1, stamps.resultIntent.getIntExtra("proccess_base64", -1))

        // Decoding all five also proves that each URI points to a JPEG.
        val (frontOriginal, frontCrop, backOriginal, backCrop, face) = uris.map { jpeg(it as Uri) }
        for ((original, crop) in listOf(frontOriginal to frontCrop, backOriginal to backCrop)) {
            assertEquals(listOf(960, 1280), listOf(original.width, original.height))
            // default guidelines with crop margin 150: x 0.188..0.812, y 0.284..0.716 of the picture
            assertCropOf(original, crop, 0.188, 0.284, 0.624, 0.432)
        }
        // the first picture shows the front's dark red band, the second the plain back
        assertTrue(mean(frontOriginal, 740, 462).let { it[0] > it[2] + 30 } && mean(backOriginal, 740, 462).all { it > 180 })
        // The face must be at least 64 px on each side and smaller than the front crop.
        assertTrue("face ${face.width}x${face.height}", face.width in 64 until frontCrop.width && face.height in 64 until frontCrop.height)
    }

    @Test
    fun passportClassifiedByOcrEndsAfterItsFront() {
        // cards[2] is the passport; no back file is given, and none is needed.
        val example = run("--front ${cards[2]} --auto-classification")

        val results = example.results!!
        // Decoding alone is the check: the front crop exists and is a JPEG.
        jpeg(results["frontCropUri"] as Uri)
        assertEquals(listOf(null, null), listOf(results["backOriginalUri"], results["backCropUri"]))
    }

    @Test
    fun ineClassifiedByOcrGoesOnToItsBack() {
        var skipOffered = false
        // AndroidHost calls onTurn with the current activity while the flow runs, so the flag
        // records whether the skip button was ever shown.
        val example = run("--front $front --back $back --auto-classification") {
            if (it is ScanStampsActivity) skipOffered = skipOffered || it.requireViewById<View>(R.id.btnSkipBack).isShown
        }

        example.results!!.values.drop(1).forEach { jpeg(it as Uri) }
        // classified as INE/IFE, the back is required: skipping it is never offered (it is without classification)
        assertFalse(skipOffered)
    }

    @Test
    fun ineSideCheckRefusesTheBackShownFirst() {
        // The back card is fed as the first side.
        val example = run("--front $back --ine-side --timeout 9")

        assertTrue(toasts().contains("Debes capturar primero el anverso (parte frontal) de la INE."))
        // nothing was captured: no picture taken, no result
        assertEquals(emptyList<String>(), File(app.getExternalFilesDir(null), app.getString(R.string.sdk_name)).list()?.toList().orEmpty())
        // Neither the listener nor any finished activity saw an outcome.
        assertTrue(example.received.isEmpty() && host.finished.isEmpty())
    }

    @Test
    fun scannerSettingsShowOnTheScanScreenAndShapeTheCapture() {
        // the back camera sees nothing: only the front camera's images can be captured
        val example = run("--front-camera $front,$back --facing FRONT --config-panel --debug --image-size --delay 5000 --crop-margin 0")

        // Kept nullable so the entries can be indexed before any of them is decoded.
        val uris = example.results!!.values.drop(1).map { it as Uri? }
        val (frontOriginal, frontCrop) = uris.take(2).map { jpeg(it!!) }
        // crop margin 0: 1.5 times the guidelines, capped at 0.9 x 0.7 of the picture
        assertCropOf(frontOriginal, frontCrop, 0.05, 0.15, 0.9, 0.7)
        // each side waits for the 5 s countdown
        val taken = listOf(uris[0], uris[2]).map { SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").parse(it!!.lastPathSegment!!.substringAfter('_').removeSuffix(".jpg"))!!.time }
        assertTrue("front to back ${taken[1] - taken[0]} ms", taken[1] - taken[0] >= 5000)

        // The scan screen is finished by now, but its views still hold what it showed.
        val scan = host.finished.first { it is ScanStampsActivity }
        val panel = scan.requireViewById<TextView>(R.id.tvConfigPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(panel.text.toString(), listOf("Recorte: 0", "Delay: 5000ms", "Cámara: FRONT").all { it in panel.text })
        val metrics = scan.requireViewById<TextView>(R.id.tvDebugMetrics)
        assertEquals(View.VISIBLE, metrics.visibility)
        assertTrue(metrics.text.toString(), Regex("FPS: \\d+ .*DET: [0-9.,]+ .*TYPE: INE_IFE").matches(metrics.text))
        val sizeToast = toasts().single { it.startsWith("El peso de las imágenes es ") }
        // Adds up the byte sizes of the front and back crops and converts them to MB; for example,
        // 524288 + 524288 bytes gives 1.0. The toast must match within 0.01.
        val megabytes = listOf(uris[1], uris[3]).sumOf { uri -> app.contentResolver.openInputStream(uri!!)!!.use { it.readBytes().size } } / 1048576.0
        assertEquals(megabytes, sizeToast.removePrefix("El peso de las imágenes es ").removeSuffix(" MB").toDouble(), 0.01)
    }

    @Test
    fun lowEndDeviceCapturesWithTheManualButton() {
        val example = run("--front $front --back $back --low-end")

        assertTrue(toasts().contains("Presiona el botón para capturar"))
        // The manual capture button stays visible on the finished scan screen.
        assertEquals(View.VISIBLE, host.finished.first { it is ScanStampsActivity }.requireViewById<View>(R.id.fabManualCapture).visibility)
        // Only the four side images are decoded; the face URI is not checked.
        example.results!!.values.drop(1).take(4).forEach { jpeg(it as Uri) }
    }

    @Test
    fun flashLightsTheTorchAndSkippingTheBackEndsWithTheFront() {
        var torch = false
        // The torch flag is polled on every turn, because it may be off again by the end.
        val example = run("--front $front --back $back --flash --skip-back") { if (it is ScanStampsActivity) torch = torch || CameraFrames.torchOn }

        assertTrue(torch)
        val results = example.results!!
        jpeg(results["frontCropUri"] as Uri)
        assertEquals(listOf(null, null), listOf(results["backOriginalUri"], results["backCropUri"]))
    }

    @Test
    fun switchingCameraScansTheFrontCamerasImages() {
        val example = run("--front-camera $front,$back --switch-camera")

        // The switch persists in Constants after the run; reset() restores BACK.
        assertEquals(CameraFacing.FRONT, Constants.CAMERA_FACING)
        example.results!!.values.drop(1).take(4).forEach { jpeg(it as Uri) }
    }

    @Test
    fun backButtonOrADeniedCameraEndsTheFlowWithAnError() {
        val example = run("--back-button")

        // The scan screen finishes first, then StampsActivity passes the cancel on.
        assertEquals(listOf(ScanStampsActivity::class.java, StampsActivity::class.java), host.finished.map { it.javaClass })
        assertTrue(host.finished.all { shadowOf(it).resultCode == Activity.RESULT_CANCELED })
        assertEquals(listOf("onErrorStamps: Capture cancelled"), example.received)

        // Clears the SDK state between the two runs of this test; the permission denial below
        // still applies to the second run.
        resetSdkState()
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val denied = run("--camera deny")

        assertEquals(listOf("onErrorStamps: Se requiere el permiso de cámara para continuar"), denied.received)
        // Denying the permission ends the flow before any SDK screen finishes.
        assertTrue(host.finished.isEmpty())
    }

    @Test
    fun previewShowsTheImagesRetryScansAgainAndContinueReturnsThem() {
        val example = run("--front $front --back $back --preview retry")

        val screens = listOf(ScanStampsActivity::class.java, PreviewValidationActivity::class.java)
        // Scan, preview, scan again, preview again, then StampsActivity: five screens in all.
        assertEquals(screens + screens + StampsActivity::class.java, host.finished.map { it.javaClass })
        // Destructuring takes only the first four; continued is the second preview, not
        // StampsActivity.
        val (firstScan, retried, secondScan, continued) = host.finished
        assertEquals(1, shadowOf(retried).resultIntent.getIntExtra("again_process", 0))
        // The preview has four image views, so the zip with KEYS stops before the face key.
        val shown = listOf(R.id.ivFrontOriginal, R.id.ivFrontCrop, R.id.ivBackOriginal, R.id.ivBackCrop).map { retried.requireViewById<ImageView>(it) }
        for ((view, key) in shown.zip(KEYS)) {
            val image = jpeg(firstScan.uri(key)!!)
            assertEquals(View.VISIBLE, view.visibility)
            // Each view shows a bitmap the size of the first scan's image under the same key.
            assertEquals(listOf(image.width, image.height), (view.drawable as BitmapDrawable).bitmap.let { listOf(it.width, it.height) })
        }
        // The retry made a new capture rather than reusing the first file.
        assertNotEquals(firstScan.uri(FRONT_ORIGINAL), secondScan.uri(FRONT_ORIGINAL))
        assertEquals(KEYS.map { secondScan.uri(it) }, KEYS.map { continued.uri(it) })
        assertEquals(KEYS.map { secondScan.uri(it) }, example.results!!.values.drop(1))
    }

    @Test
    fun continueOnThePreviewsErrorScreenReturnsTheError() {
        // With the preview on, StampsActivity sends a scan error to PreviewValidationActivity.
        Constants.SHOW_PREVIEW = true
        // launched with no extras at all
        val stamps = Robolectric.buildActivity(StampsActivity::class.java, Intent(app, StampsActivity::class.java)).setup().get()
        // Feeds StampsActivity the scan result by hand: a cancel carrying error_message.
        shadowOf(stamps).receiveResult(shadowOf(stamps).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent().putExtra("error_message", "Sin documento"))
        val toPreview = shadowOf(stamps).nextStartedActivityForResult.intent
        val preview = Robolectric.buildActivity(PreviewValidationActivity::class.java, toPreview).setup().get()
        assertEquals("Sin documento", preview.requireViewById<TextView>(R.id.tvDescription).text.toString())

        preview.requireViewById<View>(R.id.tvContinue).performClick()
        // Robolectric does not deliver results between activities it built separately, so the
        // preview's result is handed to StampsActivity by hand.
        shadowOf(stamps).receiveResult(toPreview, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        for (screen in listOf(preview, stamps)) {
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
            assertEquals("Sin documento", shadowOf(screen).resultIntent.getStringExtra("error_message"))
        }
    }

    @Test
    fun kycServiceAnswerIsTheValidationScreensResult() {
        val example = run("--front $front --back $back --kyc")

        // StampsActivity hands the images to ValidationKycActivity, whose result answers StampsActivity's caller
        assertEquals(listOf("onSuccessStamps(typeProcess=0)"), example.received)
        val kyc = resultOf<ValidationKycActivity>()
        assertEquals(Activity.RESULT_OK, kyc.resultCode)
        assertEquals(KEYS.map { resultOf<ScanStampsActivity>().uri(it) }, KEYS.map { kyc.uri(it) })
        assertEquals(KEYS.map { kyc.uri(it) }, example.results!!.values.drop(1))
        // The server's answer arrives as a JSON string extra.
        val answer = JSONObject(kyc.resultIntent.getStringExtra("kyc_verification_result")!!)
        val (frontCrop, backCrop) = listOf(kyc.uri("uri_front_crop"), kyc.uri("uri_back_crop")).map { jpeg(it!!) }
        assertTrue(answer.getBoolean("success"))
        assertEquals("DOCUMENTS_RECEIVED", answer.getString("status"))
        // The decoded sizes the server reports equal the crops' sizes, so the crops are the images
        // that were sent.
        assertTrue(answer.getString("message"), answer.getString("message")
            .startsWith("front image ${frontCrop.width}x${frontCrop.height} decoded, back image ${backCrop.width}x${backCrop.height} decoded"))
        // The verification made exactly one request, and it succeeded.
        assertEquals(listOf("/api/v1/kyc/verify 200"), host.server.calls.map { "${it.path} ${it.status}" })
    }

    @Test
    fun standaloneLicenceIsRefusedWithItsSessionTracedAndNoLicenceIsAnError() {
        // The finally block shuts down TelemetryService even when an assertion fails.
        try {
            val licensed = run("--mode standalone --license ABCD-0000-0000-WXYZ")

            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("License validation failed: HTTP 401", dialog.requireViewById<TextView>(android.R.id.message).text.toString())
            // The listener's text wraps the server error in a second "License validation failed:"
            // prefix.
            assertEquals(listOf("onErrorStamps: License validation failed: License validation failed: HTTP 401"), licensed.received)
            assertEquals(listOf(ValidationLicenseActivity::class.java), host.finished.map { it.javaClass })
            assertEquals(listOf("/api/v1/license/validate 401"), host.server.calls.filter { "license" in it.path }.map { "${it.path} ${it.status}" })
            // the session's root span reached the collector when the error ended the session
            val root = host.server.spans.single { it.name == "stamps.session" }
            assertEquals(listOf("standalone", "stamps.session"), listOf(root.attributes["sdk.mode"], root.attributes["session.type"]))
        } finally {
            TelemetryService.getInstance(app).shutdown()
        }
        // Clears the licence and telemetry state before the unlicensed run.
        resetSdkState()

        val unlicensed = run("--mode standalone")

        assertEquals(listOf("onErrorStamps: License not configured. Call StampsSDK.initialize(license) before starting."), unlicensed.received)
        // Without a licence, no screen opens and no request reaches the server.
        assertTrue(host.finished.isEmpty() && host.server.calls.isEmpty())
    }

    @Test
    fun blockedDeviceIsToldAndRefusedAndTheReportsSayWhy() {
        val example = run("--device emulator")

        assertEquals(listOf("onErrorStamps: Device security validation failed: Emulator with virtual camera detected"), example.received)
        assertEquals(listOf("Acceso denegado: emulador con cámara virtual detectado"), toasts())
        assertTrue(host.finished.isEmpty())

        // Called again after the run, to inspect the scores behind the refusal.
        val result = example.sdk.validateDeviceSecurity()
        assertEquals(SecurityStatus.BLOCKED, result.validationStatus)
        assertTrue(result.emulatorResult!!.isEmulator && result.virtualCameraResult!!.isVirtual && !result.isAllowed)
        val report = example.sdk.runSecurityTestSuite()
        assertEquals("google_sdk_gphone64_x86_64_ranchu", report.whitelistTest.currentDevice)
        assertFalse(report.whitelistTest.isInKnownGood)
        assertEquals(SecurityStatus.BLOCKED, report.scoringTest.validationResult.validationStatus)
        assertTrue(report.emulatorTest.detectionResult.isEmulator && report.cameraTest.detectionResult.isVirtual)
    }

    /**
     * Adds "--out target/jobs/out" to every argument string, builds a new AndroidHost, and sets
     * onTurn before run() starts the flow.
     */
    private fun run(args: String, onTurn: (Activity?) -> Unit = {}): ExampleActivity {
        host = AndroidHost(AndroidHost.parse("--out target/jobs/out $args"))
        host.onTurn = onTurn
        return host.run()
    }

    /**
     * single fails when no screen of type T finished, or when more than one did.
     */
    private inline fun <reified T : Activity> resultOf() = shadowOf(host.finished.single { it is T })

    private fun Activity.uri(key: String): Uri? = shadowOf(this).uri(key)
    /**
     * Reads the URI extra from the activity's recorded result Intent.
     */
    private fun org.robolectric.shadows.ShadowActivity.uri(key: String): Uri? = resultIntent.getParcelableExtra(key, Uri::class.java)

    /**
     * Reads each toast's text through the shadow's "text" field.
     */
    private fun toasts() = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<CharSequence>(shadowOf(it), "text").toString() }

    /** The image behind [uri], which must be a JPEG. */
    private fun jpeg(uri: Uri): Bitmap {
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // A JPEG starts with the bytes FF D8; masking with 0xFF compares them as unsigned values.
        assertEquals("JPEG $uri", listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** [crop] has the given fractions of [original]'s size and shows the part of it at the given fractions. */
    private fun assertCropOf(original: Bitmap, crop: Bitmap, left: Double, top: Double, width: Double, height: Double) {
        // Each side may differ by up to 3 px.
        assertEquals(width * original.width, crop.width.toDouble(), 3.0)
        assertEquals(height * original.height, crop.height.toDouble(), 3.0)
        // (x0, y0) is where the crop begins in the original, at the given fractions.
        val x0 = (left * original.width).toInt()
        val y0 = (top * original.height).toInt()
        // Samples a 3×3 grid at 20 %, 50 % and 80 % of the crop; each sample must match the same
        // point of the original within 20 per channel.
        for (fx in listOf(0.2, 0.5, 0.8)) for (fy in listOf(0.2, 0.5, 0.8)) {
            val x = (fx * crop.width).toInt()
            val y = (fy * crop.height).toInt()
            val inCrop = mean(crop, x, y)
            val inOriginal = mean(original, x0 + x, y0 + y)
            assertTrue("crop at $x,$y: $inCrop, original: $inOriginal", inCrop.zip(inOriginal).all { (a, b) -> abs(a - b) < 20 })
        }
    }

    /** The mean red, green and blue of the 15x15 pixels around (x, y). */
    private fun mean(bitmap: Bitmap, x: Int, y: Int): List<Int> {
        // 225 = 15 × 15.
        val pixels = IntArray(225)
        // Reads x−7..x+7 and y−7..y+7, so callers must stay at least 7 px from every edge, or
        // getPixels throws.
        bitmap.getPixels(pixels, 0, 15, x - 7, y - 7, 15, 15)
        // Integer division, so each mean is rounded down.
        return listOf(Color::red, Color::green, Color::blue).map { channel -> pixels.sumOf { channel(it) } / 225 }
    }
}
