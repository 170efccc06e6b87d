/*
 * Runs license validation for the UI and exposes its state as three observables. validateLicense
 * launches the use case in viewModelScope, raises the loading flag while it waits, then publishes
 * either the response or an error text. Only this class writes the private mutable fields, and
 * observers get read-only LiveData views.
 */
package com.alnolix.stampssdk.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alnolix.stampssdk.data.model.license.LicenseResponse
import com.alnolix.stampssdk.domain.usecase.LicenseUseCase

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch

@HiltViewModel
class LicenseViewModel @Inject constructor(
    private val licenseUseCase: LicenseUseCase
) : ViewModel() {

    private val _licenseData = MutableLiveData<LicenseResponse?>()
    val licenseData: LiveData<LicenseResponse?> = _licenseData

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun validateLicense(license: String) {
        viewModelScope.launch {
            // The reset runs on the main dispatcher before the suspending call, so observers see
            // loading with no old data or error.
            _isLoading.value = true
            _errorMessage.value = null
            _licenseData.value = null // Limpiar datos anteriores

            val result = licenseUseCase.validateLicense(license)

            _isLoading.value = false

            // Each call sets exactly one of data or error, and a null exception message becomes a
            // fixed text.
            result.fold(
                onSuccess = { response ->
                    _licenseData.value = response
                },
                onFailure = { exception ->
                    _errorMessage.value = exception.message ?: "Unknown error occurred"
                }
            )
        }
    }
}
