package com.alnolix.stampssdk.ui.adapter

/**
 * Callback interface for license validation events in the Stamps SDK.
 *
 * This interface defines the callback methods that clients can implement
 * to receive notifications about the outcome of license validation.
 */
interface StampsLicenseListener {
    /**
     * Called when the license has been successfully validated.
     */
    fun onLicenseValidated()

    /**
     * Called when license validation fails.
     *
     * @param errorMessage A description of the validation error
     */
    fun onLicenseError(errorMessage: String)
}
