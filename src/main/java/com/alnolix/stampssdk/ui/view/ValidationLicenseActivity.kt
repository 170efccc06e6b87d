/*
 * Validates the license configured in StampsSDK at launch and reports the outcome back through
 * StampsSDK. onCreate inflates the layout, registers observers on the LicenseViewModel's LiveData,
 * then starts validation. On success the observer stores the token in StampsSDK, notifies success
 * and finishes. On error, or when no license is configured, a dialog that cannot be cancelled
 * makes the user close it, which notifies the error and finishes. Each outcome runs inside a
 * telemetry span, and back navigation is blocked so the activity ends only through one of these
 * two paths.
 */
package com.alnolix.stampssdk.ui.view

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityValidationLicenseBinding
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.ui.viewmodel.LicenseViewModel
import com.alnolix.stampssdk.utils.TelemetryHelper
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(AppCompatActivity::class)
class ValidationLicenseActivity : Hilt_ValidationLicenseActivity() {

    /**
     * Scoped to this activity; its licenseData and errorMessage LiveData drive both exits.
     */
    private val licenseViewModel: LicenseViewModel by viewModels()

    /**
     * Read from StampsSDK in validateLicense; null means no license was configured.
     */
    private var license: String? = null

    private lateinit var binding: ActivityValidationLicenseBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityValidationLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Observers are registered before validation starts so that both outcomes have a handler.
        setupObservers()
        validateLicense()
    }

    private fun setupObservers() {
        // Null responses are ignored; only a non-null response takes the success path.
        licenseViewModel.licenseData.observe(this) { response ->
            response?.let { licenseResponse ->
                TelemetryHelper.trace("validation_license.validated_successfully") { span ->
                    span.setAttribute("license.session_id", licenseResponse.sessionId)
                    span.setAttribute("license.token_type", licenseResponse.tokenType)
                    span.setAttribute("license.expires_at", licenseResponse.expiresAt)
                    span.setAttribute("license.step", licenseResponse.step.toLong())
                    span.addEvent("validation_license.token_stored_in_sdk")

                    Log.d("ValidationLicense", "✅ License validated successfully")

                    // Guardar token en el SDK
                    val fullToken = "${licenseResponse.tokenType} ${licenseResponse.accessToken}"
                    StampsSDK.setAccessToken(fullToken, licenseResponse.sessionId)

                    binding.apply {
                        tvStatus.text = getString(R.string.license_validation_valid)
                    }

                    span.addEvent("validation_license.closing_with_success")
                    // The token is stored before listeners are notified, so code reacting to the
                    // notification can already use it.
                    StampsSDK.notifyLicenseValidated()
                    finish()
                }
            }
        }

        licenseViewModel.errorMessage.observe(this) { message ->
            message?.let { error ->
                TelemetryHelper.trace("validation_license.validation_failed") { span ->
                    span.setAttribute("error.message", error)
                    span.setAttribute("result", "failed")
                    span.addEvent("validation_license.showing_error_dialog")

                    Log.e("ValidationLicense", "❌ License validation failed: $error")

                    binding.apply {
                        tvStatus.text = getString(R.string.license_validation_error)
                        // The progress bar is hidden only here, because the success path finishes
                        // the activity instead.
                        progressBar.visibility = View.GONE
                    }

                    showLicenseErrorDialog(error)
                }
            }
        }
    }

    private fun validateLicense() {
        license = StampsSDK.getLicense()

        // The early return skips the telemetry session and the view model call, leaving the dialog
        // as the only way out.
        if (license == null) {
            Log.e("ValidationLicense", "Error: License not configured")
            showLicenseErrorDialog("Error: License not configured. Call StampsSDK.initialize() before starting.")
            return
        }

        // Logs only the first and last four characters, e.g. "ABCDEFGHIJ" logs as "ABCD...GHIJ"; a
        // license of eight characters or fewer shows in full.
        Log.d("ValidationLicense", "🔑 Starting license validation: ${license?.take(4)}...${license?.takeLast(4)}")

        // Ensure a telemetry session is active for license validation
        Log.d("ValidationLicense", "📊 Ensuring telemetry session is active...")
        val currentSessionSpan = StampsSDK.getSessionRootSpan()
        // An existing session is reused only if its span context is valid; otherwise a new session
        // is started.
        if (currentSessionSpan != null && currentSessionSpan.spanContext.isValid) {
            Log.d("ValidationLicense", "✅ Active telemetry session found - TraceID: ${currentSessionSpan.spanContext.traceId}")
        } else {
            Log.w("ValidationLicense", "⚠️ No active telemetry session, creating one...")
            StampsSDK.startTelemetrySession("license_validation.session")
        }

        binding.apply {
            tvStatus.text = getString(R.string.license_validation_status)
        }

        // license is a mutable property, so let gives a non-null value to pass on.
        license?.let {
            licenseViewModel.validateLicense(it)
        }
    }


    /**
     * Because the dialog cannot be cancelled, only the button closes it; the button dismisses it,
     * reports the same message through StampsSDK and finishes the activity.
     */
    private fun showLicenseErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.license_error_title))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.license_error_close)) { dialog, _ ->
                TelemetryHelper.trace("validation_license.error_dialog_closed") { span ->
                    span.setAttribute("user_action", "close_dialog")
                    span.addEvent("validation_license.notifying_sdk_error")
                    span.addEvent("validation_license.closing_activity")

                    dialog.dismiss()
                    StampsSDK.notifyLicenseError(message)
                    finish()
                }
            }
            .show()
    }

    /**
     * super is never called, so back presses only show a toast and never close the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Prevent back navigation during validation
        Toast.makeText(
            this,
            "Please wait for validation to complete",
            Toast.LENGTH_SHORT
        ).show()
    }
}
