/*
 * Runs one KYC document check as a short-lived screen: it reads captured image URIs from its
 * launching intent, encodes the cropped front and back images, and sends them with the device
 * location and the SDK access token to KycRepository.verifyKyc. onCreate must run
 * extractUrisFromIntent before executeValidation, because the coroutine reads the URI fields that
 * extraction fills. All the work happens in one lifecycleScope coroutine that updates tvStatus at
 * each step. Every path ends in finish(): success hands the response back as JSON with the
 * original URIs and RESULT_OK, while any error shows a toast and closes without setting a result.
 */
package com.alnolix.stampssdk.ui.view

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.alnolix.stampssdk.data.repository.KycRepository
import com.alnolix.stampssdk.databinding.ActivityValidationKycBinding
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.utils.LocationUtils
import com.alnolix.stampssdk.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Hilt needs this annotation on the activity to inject kycRepository; it is filled during
 * super.onCreate, so it is ready before executeValidation runs.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ValidationKycActivity : Hilt_ValidationKycActivity() {

    /**
     * Assigned in onCreate before any other method touches the views, so later reads of tvStatus
     * never see an uninitialized binding.
     */
    private lateinit var binding: ActivityValidationKycBinding
    @Inject
    lateinit var kycRepository: KycRepository

    // Almacenar las URIs recibidas
    private var frontOriginalUri: Uri? = null
    /**
     * Of the URIs, only frontCropUri and backCropUri are encoded and sent; all five are copied
     * unchanged into the success result intent.
     */
    private var frontCropUri: Uri? = null
    private var backOriginalUri: Uri? = null
    private var backCropUri: Uri? = null
    private var frontFaceCropUri: Uri? = null
    /**
     * Read from the "type_process" extra and logged; it falls back to 0 when the caller did not
     * send one.
     */
    private var typeProcess: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityValidationKycBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvStatus.text = "Iniciando validación..."

        // Extraer las URIs del Intent
        extractUrisFromIntent()

        // Ejecutar validación
        executeValidation()
    }

    /**
     * Each URI falls back to null when its extra is missing, so later steps must treat every field
     * as optional.
     */
    private fun extractUrisFromIntent() {
        // On API 33 and above the typed overload returns a Uri or null directly, without an
        // unchecked cast.
        frontOriginalUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_front_original", Uri::class.java)
        } else {
            // Older APIs only offer the untyped getter, so the safe cast turns an extra of another
            // Parcelable type into null instead of throwing.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("uri_front_original") as? Uri
        }

        frontCropUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_front_crop", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("uri_front_crop") as? Uri
        }

        backOriginalUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_back_original", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("uri_back_original") as? Uri
        }

        backCropUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_back_crop", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("uri_back_crop") as? Uri
        }

        frontFaceCropUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_front_face_crop", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("uri_front_face_crop") as? Uri
        }

        typeProcess = intent.getIntExtra("type_process", 0)

        Log.d("ValidationKyc", "📸 Received URIs:")
        Log.d("ValidationKyc", "  - Front Original: $frontOriginalUri")
        Log.d("ValidationKyc", "  - Front Crop: $frontCropUri")
        Log.d("ValidationKyc", "  - Back Original: $backOriginalUri")
        Log.d("ValidationKyc", "  - Back Crop: $backCropUri")
        Log.d("ValidationKyc", "  - Front Face: $frontFaceCropUri")
        Log.d("ValidationKyc", "  - Type Process: $typeProcess")
    }

    /**
     * The steps run in a fixed order (location, image encoding, token check, server call), and
     * each early exit stops the later steps from running.
     */
    private fun executeValidation() {
        // lifecycleScope ties the coroutine to this activity, so it is cancelled when the activity
        // is destroyed and runs on the main thread, where tvStatus can be updated.
        lifecycleScope.launch {
            try {
                // 1. Obtener ubicación
                binding.tvStatus.text = "Obteniendo ubicación..."
                Log.d("ValidationKyc", "📍 Getting device location...")
                // The elvis fallback means location is never null, so the request always carries a
                // latitude and longitude pair even when no current fix is available.
                val location = LocationUtils.getCurrentLocation(this@ValidationKycActivity)
                    ?: LocationUtils.getFallbackLocation()
                Log.d("ValidationKyc", "✅ Location obtained: (${location.first}, ${location.second})")

                // 2. Convertir IMÁGENES RECORTADAS a base64
                binding.tvStatus.text = "Procesando imágenes..."
                Log.d("ValidationKyc", "═══════════════════════════════════════")
                Log.d("ValidationKyc", "📸📸📸 CONVIRTIENDO FOTOS A BASE64")
                Log.d("ValidationKyc", "═══════════════════════════════════════")
                // The front crop is required: when its URI is missing, the run block shows an
                // error and leaves the coroutine, so no request is sent.
                val frontCropBase64 = frontCropUri?.let {
                    Log.d("ValidationKyc", "🔄 Convirtiendo foto FRONTAL...")
                    Utils.uriToBase64(contentResolver, it)
                } ?: run {
                    Log.e("ValidationKyc", "❌ Front crop image not found")
                    showError("Error: No se encontró la imagen frontal recortada")
                    // showError calls finish(), but that does not stop this coroutine, so the
                    // explicit return is what keeps the later steps from running on a closing
                    // activity.
                    return@launch
                }

                // The back crop is optional: with no URI this stays null and is passed to
                // verifyKyc as null rather than aborting.
                val backCropBase64 = backCropUri?.let {
                    Log.d("ValidationKyc", "🔄 Convirtiendo foto TRASERA...")
                    Utils.uriToBase64(contentResolver, it)
                }


                Log.d("ValidationKyc", "═══════════════════════════════════════")
                Log.d("ValidationKyc", "✅✅✅ FOTOS CONVERTIDAS EXITOSAMENTE")
                Log.d("ValidationKyc", "═══════════════════════════════════════")
                Log.d("ValidationKyc", "  📏 Front Crop: ${frontCropBase64.length} caracteres")
                // The null back image is logged as 0 characters, so a missing back side shows up
                // in the log as length 0.
                Log.d("ValidationKyc", "  📏 Back Crop: ${backCropBase64?.length ?: 0} caracteres")
                Log.d("ValidationKyc", "═══════════════════════════════════════")

                // 3. Verificar token
                binding.tvStatus.text = "Enviando al servidor..."
                // Checking the token after image encoding means a missing license still costs the
                // encoding work; both null and empty tokens are rejected.
                val accessToken = StampsSDK.getAccessToken()
                if (accessToken.isNullOrEmpty()) {
                    Log.e("ValidationKyc", "❌ No access token found - License not validated")
                    showError("Error: No se encontró token de acceso. Valida la licencia primero.")
                    return@launch
                }

                // The log message leaves out the token value itself.
                Log.d("ValidationKyc", "🚀 Starting KYC verification with token: ...")

                // 4. Llamar a verificación KYC
                val result = kycRepository.verifyKyc(
                    token = accessToken,
                    frontImageBase64 = frontCropBase64,
                    backImageBase64 = backCropBase64,
                    lat = location.first,
                    lon = location.second
                )

                // 5. ✅ SOLO MANEJAR ÉXITO Y ERROR
                result
                    .onSuccess { response ->
                        Log.d("ValidationKyc", "═══════════════════════════════════════")
                        Log.d("ValidationKyc", "✅✅✅ LLEGÓ AL onSuccess - Prueba de fotos completada exitosamente")
                        Log.d("ValidationKyc", "═══════════════════════════════════════")
                        Log.d("ValidationKyc", "📋 Response Details:")
                        Log.d("ValidationKyc", "  - success: ${response.success}")
                        Log.d("ValidationKyc", "  - message: ${response.message}")
                        Log.d("ValidationKyc", "  - sessionId: ${response.sessionId}")
                        Log.d("ValidationKyc", "  - verificationId: ${response.verificationId}")
                        Log.d("ValidationKyc", "  - status: ${response.status}")
                        Log.d("ValidationKyc", "═══════════════════════════════════════")

                        // The whole response object is serialized with Gson, so every field it
                        // carries, not only the five logged above, reaches the caller.
                        val jsonResponse = Gson().toJson(response)
                        Log.d("ValidationKyc", "📄 JSON Response: $jsonResponse")

                        // showSuccess sets the result and finishes, so nothing may run after it in
                        // this callback.
                        showSuccess(jsonResponse)
                    }
                    .onFailure { error ->

                        Log.e("ValidationKyc", "═══════════════════════════════════════")
                        Log.e("ValidationKyc", "❌❌❌ Error en la verificación")
                        Log.e("ValidationKyc", "═══════════════════════════════════════")
                        Log.e("ValidationKyc", "Error message: ${error.message}")
                        Log.e("ValidationKyc", "Error stack trace:", error)
                        Log.e("ValidationKyc", "═══════════════════════════════════════")
                        showError("Error en la verificación: ${error.message}")
                    }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // The screen was destroyed: cancellation ends the coroutine and shows no error.
                throw e
            } catch (e: Exception) {
                // Exceptions thrown by the location lookup, image encoding or the repository call
                // all end up here and close the screen through showError.
                Log.e("ValidationKyc", "❌ Error during validation: ${e.message}", e)
                showError("Error al procesar documentos: ${e.message}")
            }
        }
    }

    /**
     * Builds the result in the shape the caller reads and closes the activity; the Toast is shown
     * before finish so it stays visible after the screen closes.
     */
    private fun showSuccess(jsonResponse: String) {
        binding.tvStatus.text = "✅ Validación exitosa"
        Toast.makeText(this, "Documentos validados correctamente", Toast.LENGTH_LONG).show()

        Log.d("ValidationKyc", "═══════════════════════════════════════")
        Log.d("ValidationKyc", "🎉🎉🎉 RETORNANDO JSON AL CALLER")
        Log.d("ValidationKyc", "═══════════════════════════════════════")
        Log.d("ValidationKyc", "JSON Response a retornar: $jsonResponse")
        Log.d("ValidationKyc", "═══════════════════════════════════════")

        // The caller gets the JSON under "kyc_verification_result" plus the same URI keys it sent,
        // so it can reuse the images without keeping its own copies.
        val resultIntent = Intent().apply {
            putExtra("kyc_verification_result", jsonResponse)  // ✅ JSON de Prueba de Fotos
            // A null URI is stored as a null extra under its key.
            putExtra("uri_front_original", frontOriginalUri)
            putExtra("uri_front_crop", frontCropUri)
            putExtra("uri_back_original", backOriginalUri)
            putExtra("uri_back_crop", backCropUri)
            putExtra("uri_front_face_crop", frontFaceCropUri)
            // The flag is always true here; error paths never build an intent, so it is never set
            // to false.
            putExtra("success_stamps", true)
        }
        // setResult must come before finish() so the result reaches the launching activity.
        setResult(RESULT_OK, resultIntent)
        Log.d("ValidationKyc", "✅ Result intent configurado, cerrando actividad...")
        finish()
    }

    /**
     * Closes the screen without calling setResult, so the caller gets Android's default
     * RESULT_CANCELED with no data and only the toast shows the message.
     */
    private fun showError(message: String) {
        binding.tvStatus.text = "❌ Error"
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        Log.e("ValidationKyc", "❌ Validation Error: $message")
        // Callers inside the coroutine still have to return after this call, because finish() only
        // schedules the activity to close.
        finish()
    }
}
