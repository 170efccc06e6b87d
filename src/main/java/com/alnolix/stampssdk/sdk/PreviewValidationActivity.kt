/*
 * Shows the outcome of a document capture, or an error, and lets the user retry or continue.
 * onCreate reads up to five image URIs and an integer process type from the launching intent. Type
 * 1 fills the preview images, shrinking the layout to the front pair when there is no back side,
 * and any other type shows the error message instead. Retry hands "again_process" back to the
 * caller, while continue either forwards every URI to ValidationKycActivity or returns them in a
 * RESULT_OK intent, depending on Constants.ENABLE_VALIDATION_SERVICE; on the error screen it
 * returns the error message.
 */
package com.alnolix.stampssdk.sdk

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityPreviewValidationBinding
import com.alnolix.stampssdk.ui.view.ValidationKycActivity
import com.alnolix.stampssdk.utils.Constants
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(androidx.appcompat.app.AppCompatActivity::class)
class PreviewValidationActivity : Hilt_PreviewValidationActivity() {

    private lateinit var binding: ActivityPreviewValidationBinding
    /**
     * A value of 1 means a successful capture; the buttons read it only when tapped, so it is
     * always set by then.
     */
    private var typeProcess = 0
    private var frontOriginalUri: Uri? = null
    private var frontCropUri: Uri? = null
    private var backOriginalUri: Uri? = null
    private var backCropUri: Uri? = null
    private var frontFaceCropUri: Uri? = null  // Campo para cara frontal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPreviewValidationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // initComponents only registers listeners, and these read typeProcess and the URI fields
        // at click time, so it can run before those fields are filled.
        initComponents()

        // Obtener URIs del intent
        frontOriginalUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_front_original", Uri::class.java)
        } else {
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

        // Obtener URI de la cara frontal
        frontFaceCropUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("uri_front_face_crop", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("uri_front_face_crop") as? Uri
        }

        // Obtener tipo de proceso (1 = capture, otros = error)
        typeProcess = intent.extras?.getInt("type_process", 0) ?: 0

        if (typeProcess == 1) { // Captura de fotos del documento
            onPhotoCameraCapture()
        } else { // Hubo un error en la captura
            val errorMessage = intent.extras?.getString("error_message").orEmpty()
            onErrorCaptured(errorMessage)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onPhotoCameraCapture() {
        // The central status image is hidden in capture mode; only the error path reuses it, for
        // the warning icon.
        binding.ivContent.visibility = View.GONE

        // Either back URI is enough to keep the two-row layout. For example, backCropUri set with
        // backOriginalUri null keeps the row and shows only the crop.
        val hasBackImages = backOriginalUri != null || backCropUri != null

        // Mostrar imágenes frontales
        frontOriginalUri?.let { uri ->
            binding.ivFrontOriginal.setImageURI(uri)
            binding.ivFrontOriginal.visibility = View.VISIBLE
            binding.tvFrontOriginalLabel.visibility = View.VISIBLE
        }

        frontCropUri?.let { uri ->
            binding.ivFrontCrop.setImageURI(uri)
            binding.ivFrontCrop.visibility = View.VISIBLE
            binding.tvFrontCropLabel.visibility = View.VISIBLE
        }

        // Mostrar imágenes traseras solo si existen
        if (hasBackImages) {
            backOriginalUri?.let { uri ->
                binding.ivBackOriginal.setImageURI(uri)
                binding.ivBackOriginal.visibility = View.VISIBLE
                binding.tvBackOriginalLabel.visibility = View.VISIBLE
            }

            backCropUri?.let { uri ->
                binding.ivBackCrop.setImageURI(uri)
                binding.ivBackCrop.visibility = View.VISIBLE
                binding.tvBackCropLabel.visibility = View.VISIBLE
            }
        } else {
            // With no back side at all, the back row is hidden and the front pair is re-anchored
            // to fill the space.
            binding.ivBackOriginal.visibility = View.GONE
            binding.ivBackCrop.visibility = View.GONE
            binding.tvBackOriginalLabel.visibility = View.GONE
            binding.tvBackCropLabel.visibility = View.GONE

            centerFrontImagesOnly()
        }
    }

    /**
     * Re-anchors the front images and labels to the parent top so they do not sit above an empty
     * back row. Only vertical constraints change, so horizontal placement stays as the layout
     * defines it.
     */
    private fun centerFrontImagesOnly() {
        // Obtener los LayoutParams de los layouts existentes
        val ivFrontOriginalParams = binding.ivFrontOriginal.layoutParams as ConstraintLayout.LayoutParams
        val ivFrontCropParams = binding.ivFrontCrop.layoutParams as ConstraintLayout.LayoutParams
        val tvFrontOriginalParams = binding.tvFrontOriginalLabel.layoutParams as ConstraintLayout.LayoutParams
        val tvFrontCropParams = binding.tvFrontCropLabel.layoutParams as ConstraintLayout.LayoutParams

        // Reasignar las restricciones verticales existentes
        ivFrontOriginalParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        // Each image spans from the parent top to the top of binding.gl1. The UNSET lines clear
        // any earlier top-to-bottom or bottom-to-bottom anchors that would conflict with this.
        ivFrontOriginalParams.bottomToTop = binding.gl1.id
        ivFrontOriginalParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        ivFrontOriginalParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET

        ivFrontCropParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        ivFrontCropParams.bottomToTop = binding.gl1.id
        ivFrontCropParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        ivFrontCropParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET

        // Fijar márgenes verticales
        ivFrontOriginalParams.topMargin = 100
        ivFrontOriginalParams.bottomMargin = 40
        ivFrontCropParams.topMargin = 100
        ivFrontCropParams.bottomMargin = 40

        // Ajustar labels
        tvFrontOriginalParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        tvFrontOriginalParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        tvFrontOriginalParams.topMargin = 60

        tvFrontCropParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        tvFrontCropParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        tvFrontCropParams.topMargin = 60

        // Aplicar los cambios
        binding.ivFrontOriginal.layoutParams = ivFrontOriginalParams
        binding.ivFrontCrop.layoutParams = ivFrontCropParams
        binding.tvFrontOriginalLabel.layoutParams = tvFrontOriginalParams
        binding.tvFrontCropLabel.layoutParams = tvFrontCropParams
    }

    @SuppressLint("SetTextI18n")
    private fun onErrorCaptured(errorText: String) {
        // Error mode reuses the success layout and swaps the image, the title and the description
        // text.
        binding.ivContent.setImageResource(R.drawable.warning_error)
        binding.tvConsgratulation.setText(R.string.error_title)
        binding.tvDescription.text = errorText
    }

    private fun initComponents() {
        // For types 1 and 3, retry returns RESULT_OK with again_process equal to the current type,
        // so the caller knows which flow to restart. Any other type just finishes without setting
        // a result. Since onCreate treats every type other than 1 as an error, type 3 arrives here
        // from the error screen.
        binding.tvBtnAgain.setOnClickListener {
            when (typeProcess) {
                1 -> {
                    val resultIntent = Intent()
                    resultIntent.putExtra("again_process", 1)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
                3 -> {
                    val resultIntent = Intent()
                    resultIntent.putExtra("again_process", 3)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
                else -> finish()
            }
        }

        // Continue passes on all five URIs and the process type under the keys they arrived with;
        // absent URIs go out as null extras. On the error screen it returns the error instead,
        // under RESULT_CANCELED, as finishWithResults in StampsActivity does without a preview.
        binding.tvContinue.setOnClickListener {
            if (typeProcess != 1) {
                setResult(RESULT_CANCELED, Intent().putExtra("error_message", binding.tvDescription.text.toString()))
                finish()
                return@setOnClickListener
            }
            // Verificar si el servicio de validación está habilitado
            if (Constants.ENABLE_VALIDATION_SERVICE) {

                Log.d("PreviewValidation", "🚀 Service enabled, navigating to ValidationKycActivity")
                // === Comportamiento con servicio de validación ===
                val intent = Intent(this, ValidationKycActivity::class.java)
                // Pasar todas las URIs al siguiente activity
                intent.putExtra("uri_front_original", frontOriginalUri)
                intent.putExtra("uri_front_crop", frontCropUri)
                intent.putExtra("uri_back_original", backOriginalUri)
                intent.putExtra("uri_back_crop", backCropUri)
                intent.putExtra("uri_front_face_crop", frontFaceCropUri)
                intent.putExtra("type_process", typeProcess)
                // The validation screen's result goes to this activity's caller.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                startActivity(intent)
                finish()
            } else {
                Log.d("PreviewValidation", "📸 Service disabled, returning URIs to listener")
                // === Comportamiento sin servicio - retornar a través del listener ===
                val resultIntent = Intent()
                resultIntent.putExtra("success_stamps", true)
                // Pasar todas las URIs al resultado
                resultIntent.putExtra("uri_front_original", frontOriginalUri)
                resultIntent.putExtra("uri_front_crop", frontCropUri)
                resultIntent.putExtra("uri_back_original", backOriginalUri)
                resultIntent.putExtra("uri_back_crop", backCropUri)
                resultIntent.putExtra("uri_front_face_crop", frontFaceCropUri)
                resultIntent.putExtra("type_process", typeProcess)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }

        // An enabled callback with an empty body consumes every back press while this activity is
        // active, so the two buttons are the only ways to leave.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Ignorar el botón atrás
            }
        })
    }
}
