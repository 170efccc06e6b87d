/*
 * Runs the licence and KYC calls against a StandInServer on a local port, through the API service
 * that NetworkModule builds from the SDK's own client and ProfileManager. connect() starts a new
 * server and points the SDK preferences at it before the client is built. disconnect() stops the
 * server and clears global OpenTelemetry, so nothing carries over between tests. Each test checks
 * what the caller gets, either a Result failure or view-model LiveData, and some also check the
 * server's call log.
 */
package com.alnolix.stampssdk.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.data.network.StampsApiService
import com.alnolix.stampssdk.data.repository.KycRepository
import com.alnolix.stampssdk.data.repository.LicenseRepository
import com.alnolix.stampssdk.di.NetworkModule
import com.alnolix.stampssdk.domain.usecase.LicenseUseCase
import com.alnolix.stampssdk.ui.viewmodel.LicenseViewModel
import com.alnolix.stampssdk.utils.ProfileManager
import com.alnolix.stampssdk.waitUntil
import io.opentelemetry.api.GlobalOpenTelemetry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The licence and KYC calls through the SDK's own network stack (NetworkModule) to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BackendRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer
    private lateinit var api: StampsApiService

    @Before
    fun connect() {
        // The server is started with port 0 and its real port is read back from server.port, so
        // the base URL below always matches the running server.
        server = StandInServer.start(0)
        // The client sends every request to the base URL ProfileManager reads at that moment.
        context.getSharedPreferences("stamps_sdk_prefs", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", "http://127.0.0.1:${server.port}/").commit()
        // commit() above writes synchronously, so this ProfileManager already reads the server's
        // URL; the same instance goes to both the client and the service.
        val profiles = ProfileManager(context)
        api = NetworkModule.provideStampsApiService(NetworkModule.provideOkHttpClient(context, profiles), profiles)
    }

    @After
    fun disconnect() {
        server.stop()
        GlobalOpenTelemetry.resetForTest()
    }

    @Test
    fun refusedLicenceBecomesTheViewModelsError() {
        // Wired by hand, without injection, so the view model talks to this test's service.
        val viewModel = LicenseViewModel(LicenseUseCase(LicenseRepository(api)))

        viewModel.validateLicense("ABCD-0000-0000-WXYZ")
        // validateLicense returns at once and its outcome is delivered on the main looper, so the
        // looper is idled until isLoading turns false.
        waitUntil { viewModel.isLoading.value == false }

        assertEquals("License validation failed: HTTP 401", viewModel.errorMessage.value)
        assertNull(viewModel.licenseData.value)
        // Exactly one call was made, which means the 401 was not retried.
        assertEquals(listOf("/api/v1/license/validate" to 401), server.calls.map { it.path to it.status })
    }

    @Test
    fun unreachableLicenceServerFailsWithTheTransportError() {
        // With the server stopped, nothing listens on the port, so the request fails while
        // connecting.
        server.stop()

        val result = runBlocking { LicenseRepository(api).validateLicense("ABCD-0000-0000-WXYZ") }

        // The failure's text is the assertion message, so a wrong exception type shows which one
        // arrived.
        assertTrue(result.exceptionOrNull().toString(), result.exceptionOrNull() is IOException)
    }

    @Test
    fun kycVerificationReturnsTheServersAnswerForBothImagesAndTheLocation() {
        // Two different colours give the two images different bytes, so the derived id depends on
        // both.
        val front = jpeg(Color.WHITE)
        val back = jpeg(Color.DKGRAY)

        val response = runBlocking {
            KycRepository(api).verifyKyc("token-123", base64(front), base64(back), 19.4326, -99.1332)
        }.getOrThrow()

        assertEquals(true, response.success)
        assertEquals("DOCUMENTS_RECEIVED", response.status)
        // the server derives the id from the image bytes it decoded
        assertEquals(sha256Prefix(front + back), response.verificationId)
        assertTrue(response.message, response.message!!.endsWith("location (19.4326, -99.1332)"))
    }

    @Test
    fun kycRefusalsBecomeFailuresCarryingTheStatus() {
        val repository = KycRepository(api)

        // One call leaves the front image empty and the other leaves the token empty; the back is
        // null in both, and the status still differs (400 against 401).
        val withoutFront = runBlocking { repository.verifyKyc("token-123", "", null, 19.4, -99.1) }
        val withoutToken = runBlocking { repository.verifyKyc("", base64(jpeg(Color.WHITE)), null, 19.4, -99.1) }

        assertEquals("KYC verification failed: HTTP 400", withoutFront.exceptionOrNull()?.message)
        assertEquals("KYC verification failed: HTTP 401", withoutToken.exceptionOrNull()?.message)
    }

    private fun jpeg(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    // as Utils.uriToBase64 encodes the captures
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.DEFAULT)

    /**
     * Takes the first 8 digest bytes as 16 hex characters; the caller hashes front followed by
     * back, so the order matters.
     */
    private fun sha256Prefix(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) }
}
