/*
 * Resolves which API environment the SDK talks to. Properties from a bundled asset load once at
 * construction. Each base-URL request then checks shared preferences, then those properties, then
 * a fixed URL. The profile name is derived by matching the resolved URL against the known ones.
 */
package com.alnolix.stampssdk.utils

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Properties
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Profile Manager to handle environment configuration
 */
@Singleton
class ProfileManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Filled only by the init block. If the asset cannot be read it stays empty, so every lookup
     * yields null and the callers' fallbacks apply.
     */
    private val properties = Properties()

    companion object {
        private const val DEFAULT_PROFILE = "Sandbox"

        // Profile Names
        const val PROFILE_QA = "QA"
        const val PROFILE_SANDBOX = "Sandbox"
        const val PROFILE_DEV = "Dev"

        // Base URLs for each profile
        private const val URL_QA = "https://api.qa.vendor.example/"
        private const val URL_SANDBOX = "https://sandbox.api.vendor.example/"
        private const val URL_DEV = "https://api.dev.vendor.example/"
        private const val URL_PRODUCTION = "https://services.api.vendor.example/"
    }

    init {
        loadProperties()
    }

    /**
     * Load properties from the local.properties asset
     */
    private fun loadProperties() {
        // Any failure is logged and swallowed, so construction never fails here.
        try {
            context.assets.open("local.properties").use { properties.load(it) }
            Log.d("ProfileManager", "\u2705 Properties loaded successfully")
        } catch (e: Exception) {
            Log.w("ProfileManager", "\u26a0\ufe0f Could not load local.properties, using defaults: ${e.message}")
        }
    }

    /**
     * Get base URL - read from SharedPreferences on every call, then properties, then the QA default
     */
    fun getBaseUrl(): String {
        // Read fresh on every call, so a URL stored later takes effect without recreating this
        // singleton.
        val prefs = context.getSharedPreferences("stamps_sdk_prefs", Context.MODE_PRIVATE)
        val urlFromSDK = prefs.getString("api_base_url", null)

        // A blank stored value counts as absent and falls through to the properties file.
        if (!urlFromSDK.isNullOrBlank()) {
            Log.d("ProfileManager", "\ud83c\udf0d Using base URL from SDK SharedPrefs: $urlFromSDK")
            return urlFromSDK
        }

        // Fallback to properties file
        Log.w("ProfileManager", "\u26a0\ufe0f No URL found in SharedPrefs!")
        val urlFromProperties = properties.getProperty("api.base.url")
        if (!urlFromProperties.isNullOrBlank()) {
            Log.d("ProfileManager", "Using base URL from properties: $urlFromProperties")
            return urlFromProperties
        }

        // Default to QA only if nothing else is available
        Log.d("ProfileManager", "Using default base URL: $URL_QA")
        return URL_QA
    }

    /**
     * Get current profile name
     */
    fun getCurrentProfile(): String {
        val baseUrl = getBaseUrl()

        // Exact string match, so a URL differing even by a trailing slash falls to the Sandbox
        // profile.
        return when (baseUrl) {
            URL_QA -> PROFILE_QA
            URL_SANDBOX -> PROFILE_SANDBOX
            URL_DEV -> PROFILE_DEV
            URL_PRODUCTION -> "PRODUCTION"
            else -> PROFILE_SANDBOX
        }
    }

    /**
     * Get OTel collector endpoint from properties
     */
    fun getOtelCollectorEndpoint(): String {
        // Unlike the base URL, a present but blank value is returned unchanged; only a missing key
        // uses the fallback.
        return properties.getProperty("otel.collector.endpoint")
            ?: "https://collector.vendor.example"
    }
}
