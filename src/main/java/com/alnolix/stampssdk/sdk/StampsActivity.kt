/*
 * Runs a document photo capture and hands its outcome back to whichever activity launched it.
 * onCreate builds the camera helper with this activity as its capture listener and opens the photo
 * camera at once. Each capture callback funnels into startPreviewValidation with a type code and
 * up to five URIs. Depending on Constants flags, that data either goes through
 * PreviewValidationActivity, whose result returns through previewValidationLauncher, or goes
 * straight to finishWithResults. finishWithResults then returns an error, hands off to
 * ValidationKycActivity, or sets RESULT_OK with the URIs.
 */
package com.alnolix.stampssdk.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.alnolix.stampssdk.databinding.ActivityStampsBinding
import com.alnolix.stampssdk.sdk.interfaces.PhotoVideoCaptureListener
import com.alnolix.stampssdk.ui.view.ValidationKycActivity
import com.alnolix.stampssdk.utils.Constants
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(androidx.appcompat.app.AppCompatActivity::class)
class StampsActivity : Hilt_StampsActivity(), PhotoVideoCaptureListener {
    private lateinit var binding: ActivityStampsBinding
    private lateinit var photoVideoCameraSDK: PhotoVideoCameraSDK
    /**
     * Read from the "init_process" extra in onCreate, defaulting to 0. Only onCanceledUserCamera
     * consults it, and the startPreviewValidation parameter of the same name shadows it.
     */
    var typeProcess: Int = 0
    private lateinit var previewValidationLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStampsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // initComponents must run here in onCreate, because registerForActivityResult only accepts
        // registration before the activity reaches STARTED. The camera is also opened a few lines
        // below, and its callbacks may need the launcher.
        initComponents()
        initSDKPhotoVideoCamera()

        // Leer el parámetro del Intent
        typeProcess = intent.extras?.getInt("init_process", 0) ?: 0
        // always open photo Camera
        photoVideoCameraSDK.startCameraPhoto()
    }





    private fun initComponents() {
        // Lets the user reopen the camera by hand, for example after cancelling it while
        // typeProcess is 0 or after the preview returns a non-OK result. Nothing else restarts the
        // camera in those cases.
        binding.ivBtnPhoto.setOnClickListener {
            photoVideoCameraSDK.startCameraPhoto()
        }

        // Registrar el launcher para recibir resultado de PreviewValidationActivity
        previewValidationLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Reached only for RESULT_OK. Any other result code leaves the activity open with
                // the camera closed until the button is tapped, unless it carries the error that
                // the preview's error screen confirmed.
                val data = result.data
                val againProcess = data?.getIntExtra("again_process", 0)
                val successStamps = data?.getBooleanExtra("success_stamps", false)

                // Success takes priority over again_process, so if both extras are set the URIs
                // are returned. When success_stamps is false and again_process is anything but 1,
                // nothing happens.
                if (successStamps == true && data != null) {
                    // Éxito: Retornar URIs al listener del SDK
                    val uriFrontOriginal: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 the typed getParcelableExtra is used. The older branch uses
                        // the untyped call with a safe cast, so a missing or non-Uri extra yields
                        // null either way.
                        data.getParcelableExtra("uri_front_original", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableExtra("uri_front_original") as? Uri
                    }

                    val uriFrontCrop: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("uri_front_crop", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableExtra("uri_front_crop") as? Uri
                    }

                    val uriBackOriginal: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("uri_back_original", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableExtra("uri_back_original") as? Uri
                    }

                    val uriBackCrop: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("uri_back_crop", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableExtra("uri_back_crop") as? Uri
                    }

                    val uriFrontFaceCrop: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("uri_front_face_crop", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableExtra("uri_front_face_crop") as? Uri
                    }

                    // The type code sent to the preview (1 photo, 2 video, 0 error) is read back
                    // here, defaulting to 0. It is returned to the caller under "proccess_base64",
                    // the same key finishWithResults uses.
                    val processType = data.getIntExtra("type_process", 0)

                    // Crear Intent con los resultados para devolver a la Activity que llamó al SDK
                    val resultIntent = Intent().apply {
                        putExtra("uri_front_original", uriFrontOriginal)
                        putExtra("uri_front_crop", uriFrontCrop)
                        putExtra("uri_back_original", uriBackOriginal)
                        putExtra("uri_back_crop", uriBackCrop)
                        putExtra("uri_front_face_crop", uriFrontFaceCrop)
                        putExtra("proccess_base64", processType)
                    }

                    // Unlike the result built in finishWithResults, this one carries no
                    // success_stamps extra: the caller gets only the URIs and the type code.
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                } else if (againProcess != null && againProcess == 1) {
                    // Repetición: Volver a la cámara
                    photoVideoCameraSDK.startCameraPhoto()
                }
            } else if (result.data?.getStringExtra("error_message") != null) {
                // The error goes back to the caller as finishWithResults sends it.
                setResult(Activity.RESULT_CANCELED, result.data)
                finish()
            }
        }
    }

    /**
     * Photo outcome, type code 1. The five URIs are forwarded in order with an empty error
     * message, which finishWithResults treats as no error.
     */
    override fun onPhotoCameraCapture(
        frontOriginalUri: Uri?,
        frontCropUri: Uri?,
        backOriginalUri: Uri?,
        backCropUri: Uri?,
        frontFaceCropUri: Uri?
    ) {
        startPreviewValidation(
            1,
            frontOriginalUri,
            frontCropUri,
            backOriginalUri,
            backCropUri,
            frontFaceCropUri,
            ""
        )
    }

    /**
     * Video outcome, type code 2. The single URI travels in the front original slot, and the other
     * four slots are null.
     */
    override fun onVideoCameraCapture(uri: Uri?) {
        startPreviewValidation(
            2,
            uri,
            null,
            null,
            null,
            null,
            ""
        )
    }

    /**
     * Error outcome, type code 0, with no URIs and only the message. A non-empty message makes
     * finishWithResults return RESULT_CANCELED; an empty one falls through to the success paths
     * with all URIs null.
     */
    override fun onErrorCameraCaptured(errorText: String) {
        startPreviewValidation(
            0,
            null,
            null,
            null,
            null,
            null,
            errorText
        )
    }

    /**
     * When typeProcess is 0, the activity stays open after the camera is cancelled, leaving
     * ivBtnPhoto as the way to start again. Any other value closes it without setting a result, so
     * the caller receives RESULT_CANCELED.
     */
    override fun onCanceledUserCamera() {
        if (typeProcess != 0) {
            // start destroy activity
            finish()
        }
    }

    private fun initSDKPhotoVideoCamera() {
        // The activity is passed for both arguments. Because it implements
        // PhotoVideoCaptureListener, the capture callbacks in this class are where outcomes come
        // back.
        photoVideoCameraSDK = PhotoVideoCameraSDK(this, this)
        photoVideoCameraSDK.setIsEnableModelStamps(Constants.IS_ENABLE_MODEL_STAMPS)
    }

    /**
     * Single funnel for every capture outcome. With Constants.SHOW_PREVIEW set, the data goes to
     * PreviewValidationActivity under the same extra keys the launcher callback reads back.
     * Otherwise it goes straight to finishWithResults with identical arguments.
     */
    private fun startPreviewValidation(
        typeProcess: Int,
        uriFrontDocOriginal: Uri?,
        uriFrontDocFilesPath: Uri?,
        uriBackDocOriginal: Uri?,
        uriBackDocFilesPath: Uri?,
        uriFrontFaceFilesPath: Uri?,
        errorMessage: String
    ) {
        // Validar flag de configuración
        if (Constants.SHOW_PREVIEW) {
            // Mostrar PreviewValidationActivity para que el usuario valide
            val intent = Intent(this, PreviewValidationActivity::class.java).apply {
                putExtra("type_process", typeProcess)
                putExtra("uri_front_original", uriFrontDocOriginal)
                putExtra("uri_front_crop", uriFrontDocFilesPath)
                putExtra("uri_back_original", uriBackDocOriginal)
                putExtra("uri_back_crop", uriBackDocFilesPath)
                putExtra("uri_front_face_crop", uriFrontFaceFilesPath)
                putExtra("error_message", errorMessage)
            }
            previewValidationLauncher.launch(intent)
        } else {
            // Saltarse la preview - ir directamente a finishWithResults
            finishWithResults(typeProcess, uriFrontDocOriginal, uriFrontDocFilesPath,
                            uriBackDocOriginal, uriBackDocFilesPath, uriFrontFaceFilesPath, errorMessage)
        }
    }

    /**
     * Three outcomes are checked in order: a non-empty errorMessage, then the validation-service
     * flag, then the plain return of URIs.
     */
    private fun finishWithResults(
        typeProcess: Int,
        uriFrontDocOriginal: Uri?,
        uriFrontDocFilesPath: Uri?,
        uriBackDocOriginal: Uri?,
        uriBackDocFilesPath: Uri?,
        uriFrontFaceFilesPath: Uri?,
        errorMessage: String
    ) {
        // Si hay un mensaje de error, enviarlo al listener sin importar el flag ENABLE_VALIDATION_SERVICE
        if (errorMessage.isNotEmpty()) {
            // Only the message is returned, under RESULT_CANCELED. The return below matters
            // because finish does not stop execution by itself, and without it the service or URI
            // branch would also run.
            val resultIntent = Intent().apply {
                putExtra("error_message", errorMessage)
            }
            setResult(Activity.RESULT_CANCELED, resultIntent)
            finish()
            return
        }

        if (Constants.ENABLE_VALIDATION_SERVICE) {
            // Enviar al servicio de validación
            android.util.Log.d("StampsActivity", "\uD83D\uDE80 Service enabled, navigating to ValidationKycActivity")

            // Extras use the same keys as the preview intent but omit error_message, since this
            // branch is reached only when the message is empty.
            val intent = Intent(this, ValidationKycActivity::class.java).apply {
                putExtra("uri_front_original", uriFrontDocOriginal)
                putExtra("uri_front_crop", uriFrontDocFilesPath)
                putExtra("uri_back_original", uriBackDocOriginal)
                putExtra("uri_back_crop", uriBackDocFilesPath)
                putExtra("uri_front_face_crop", uriFrontFaceFilesPath)
                putExtra("type_process", typeProcess)
                // The validation screen's result goes to this activity's caller.
                addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            }
            startActivity(intent)
            // This activity closes once the validation screen starts, so the URIs continue there
            // and come back to the caller with that screen's result.
            finish()
        } else {
            // Retornar URIs al listener del SDK
            android.util.Log.d("StampsActivity", "\uD83D\uDCF8 Service disabled, returning URIs to listener")

            val resultIntent = Intent().apply {
                // success_stamps is set only on this path, along with the five URIs and the type
                // code under "proccess_base64".
                putExtra("success_stamps", true)
                putExtra("uri_front_original", uriFrontDocOriginal)
                putExtra("uri_front_crop", uriFrontDocFilesPath)
                putExtra("uri_back_original", uriBackDocOriginal)
                putExtra("uri_back_crop", uriBackDocFilesPath)
                putExtra("uri_front_face_crop", uriFrontFaceFilesPath)
                putExtra("proccess_base64", typeProcess)
            }

            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
}
