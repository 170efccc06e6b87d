/*
 * Gathers facts about the SDK, the host app, the device, its OS, memory, storage, network, locale
 * and hardware features, and flattens them into one attribute map for telemetry. Callers share one
 * instance, reached through getInstance. Every property is a getter that queries Android or the
 * JVM afresh on each read, and nothing is cached. Lookups that can fail log a warning and return a
 * placeholder ("Unknown", "unknown", 0 or 0.0) instead of throwing. getAllAttributes reads each
 * public property on every call and returns a read-only snapshot keyed by dotted attribute names.
 */
package com.alnolix.stampssdk.telemetry

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.TimeZone

/**
 * SDK Info Service
 * 
 * Collects Android SDK metadata for telemetry identification
 */
class SDKInfoService private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "SDKInfoService"
        
        /**
         * Volatile so that a thread taking the unlocked fast path sees an instance fully published
         * by another thread.
         */
        @Volatile
        private var INSTANCE: SDKInfoService? = null
        
        /**
         * Keeps the application context rather than the one passed in, so holding the instance for
         * the life of the process does not pin an Activity. Only the first caller's context is
         * used, and later arguments are ignored.
         */
        fun getInstance(context: Context): SDKInfoService {
            // Double-checked locking: the unlocked read serves every call after the first, and the
            // second check inside the lock stops two racing first callers from each building an
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SDKInfoService(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    // MARK: - SDK Information
    
    val sdkVersion: String
        get() = "1.2.0-beta.1"
    
    val sdkBundleId: String
        get() = "com.alnolix.stampssdk"
    
    /**
     * Joins the fixed SDK version with the host app's version code. For example, version code 42
     * gives "1.2.0-beta.1-42", and a failed package lookup gives "1.2.0-beta.1-unknown".
     */
    val fullSDKVersion: String
        get() = "$sdkVersion-$buildNumber"
    
    // MARK: - Host App Information
    
    val hostAppName: String
        get() {
            return try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
                packageManager.getApplicationLabel(applicationInfo).toString()
            } catch (e: Exception) {
                Log.w(TAG, "Could not get host app name: ${e.message}")
                "Unknown"
            }
        }
    
    val hostAppVersion: String
        get() {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // versionName may be null when the manifest sets none, and that maps to the same
                // "Unknown" as a failed lookup.
                packageInfo.versionName ?: "Unknown"
            } catch (e: Exception) {
                Log.w(TAG, "Could not get host app version: ${e.message}")
                "Unknown"
            }
        }
    
    /**
     * This is the host app's package, since the stored context belongs to that app, and it never
     * falls back to a placeholder.
     */
    val hostAppBundleId: String
        get() = context.packageName
    
    // MARK: - Device Information
    
    val deviceModel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    
    val deviceBrand: String
        get() = Build.BRAND
    
    val deviceManufacturer: String
        get() = Build.MANUFACTURER
    
    val deviceHardware: String
        get() = Build.HARDWARE
    
    // MARK: - OS Information
    
    val osVersion: String
        get() = "Android ${Build.VERSION.RELEASE}"
    
    val osApiLevel: Int
        get() = Build.VERSION.SDK_INT
    
    // MARK: - Device Identification
    
    val deviceId: String
        get() {
            return try {
                // Both a null ANDROID_ID and a thrown error fall back to lowercase "unknown",
                // unlike the capitalised placeholder used by the other getters.
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
            } catch (e: Exception) {
                Log.w(TAG, "Could not get device ID: ${e.message}")
                "unknown"
            }
        }
    
    // MARK: - Performance Metrics
    
    val availableMemoryMB: Long
        get() {
            return try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // Long division truncates, so 3,500,000,000 bytes gives 3337 MB, and any failure
                // reports 0.
                memoryInfo.availMem / (1024 * 1024) // Convert to MB
            } catch (e: Exception) {
                Log.w(TAG, "Could not get available memory: ${e.message}")
                0L
            }
        }
    
    val totalMemoryMB: Long
        get() {
            return try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // Same query as availableMemoryMB but reads totalMem. deviceTier depends on this
                // value, so a failure here also makes the device classify as "low-end".
                memoryInfo.totalMem / (1024 * 1024) // Convert to MB
            } catch (e: Exception) {
                Log.w(TAG, "Could not get total memory: ${e.message}")
                0L
            }
        }
    
    val availableStorageGB: Double
        get() {
            return try {
                val internalFilesDir = context.filesDir
                // usableSpace counts what this app can still write on the volume holding its
                // private files directory, not the whole device.
                val available = internalFilesDir.usableSpace
                // The point is the separator whatever the device's locale, so toDouble reads it back.
                val formatter = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
                // Rounds by formatting to at most two decimals and parsing the text back. For
                // example, 10,000,000,000 bytes is 9.313… GB, which is formatted as "9.31" and
                // returned as 9.31.
                formatter.format(available / (1024.0 * 1024.0 * 1024.0)).toDouble()
            } catch (e: Exception) {
                Log.w(TAG, "Could not get available storage: ${e.message}")
                0.0
            }
        }
    
    val totalStorageGB: Double
        get() {
            return try {
                val internalFilesDir = context.filesDir
                // Same two-decimal rounding as availableStorageGB, applied to the total size of
                // that volume.
                val total = internalFilesDir.totalSpace
                val formatter = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
                formatter.format(total / (1024.0 * 1024.0 * 1024.0)).toDouble()
            } catch (e: Exception) {
                Log.w(TAG, "Could not get total storage: ${e.message}")
                0.0
            }
        }
    
    // MARK: - Network Information
    
    val networkCarrier: String
        get() {
            return try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The elvis fallback covers only null, so an empty operator name is passed through
                // as an empty string.
                telephonyManager.networkOperatorName ?: "Unknown"
            } catch (e: Exception) {
                Log.w(TAG, "Could not get network carrier: ${e.message}")
                "Unknown"
            }
        }
    
    val networkCountryCode: String
        get() {
            return try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Uppercases the ISO code, so "us" becomes "US". As with the carrier, an empty
                // code stays empty rather than becoming "Unknown".
                telephonyManager.networkCountryIso?.uppercase() ?: "Unknown"
            } catch (e: Exception) {
                Log.w(TAG, "Could not get network country: ${e.message}")
                "Unknown"
            }
        }
    
    // MARK: - Locale Information
    
    val deviceCountry: String
        get() = Locale.getDefault().country
    
    val deviceLanguage: String
        get() = Locale.getDefault().language
    
    val deviceLocale: String
        get() = Locale.getDefault().toString()
    
    val timeZone: String
        get() = TimeZone.getDefault().id
    
    // MARK: - Performance Characteristics
    
    val deviceTier: String
        get() {
            // Simple device classification based on total memory
            return when {
                // Each branch reads totalMemoryMB again, so one call may query ActivityManager up
                // to three times. Checks run from the top, so 6000 MB fails the 8192 test and
                // lands on "mid-range", while a failed memory read gives 0 and therefore
                // "low-end".
                totalMemoryMB >= 8192 -> "high-end"    // 8GB+
                totalMemoryMB >= 4096 -> "mid-range"   // 4GB+
                totalMemoryMB >= 2048 -> "low-mid"     // 2GB+
                else -> "low-end"
            }
        }
    
    /**
     * Counts the processors currently available to the JVM, which can be fewer than the physical
     * cores.
     */
    val cpuCores: Int
        get() = Runtime.getRuntime().availableProcessors()
    
    // MARK: - Capabilities Detection
    
    val hasNFC: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    
    /**
     * Checks only that the hardware feature is declared, not that any fingerprint is enrolled.
     */
    val hasFingerprint: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
    
    /**
     * FEATURE_CAMERA_ANY is true for a camera facing in any direction, external ones included.
     */
    val hasCamera: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    
    // MARK: - Private Helper Methods
    
    private val buildNumber: String
        get() {
            // Gives the host app's version code as text. From Android P the long form is used,
            // which also carries versionCodeMajor in its upper 32 bits, while older releases offer
            // only the int field.
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not get build number: ${e.message}")
                "unknown"
            }
        }
    
    // MARK: - Telemetry Export
    
    /**
     * Get all SDK information as telemetry attributes
     */
    fun getAllAttributes(): Map<String, Any> = mapOf(
        // SDK Attributes
        "sdk.name" to "jaak-stamps-sdk-android",
        "sdk.version" to sdkVersion,
        "sdk.bundle_id" to sdkBundleId,
        "sdk.full_version" to fullSDKVersion,
        
        // Host App Attributes
        "host_app.name" to hostAppName,
        "host_app.version" to hostAppVersion,
        "host_app.bundle_id" to hostAppBundleId,
        
        // Device Attributes
        "device.model" to deviceModel,
        "device.brand" to deviceBrand,
        "device.manufacturer" to deviceManufacturer,
        "device.hardware" to deviceHardware,
        "device.id" to deviceId,
        "device.tier" to deviceTier,
        "device.cpu_cores" to cpuCores,
        
        // OS Attributes
        "os.name" to "Android",
        "os.version" to osVersion,
        "os.api_level" to osApiLevel,
        
        // Performance Attributes
        "performance.memory_available_mb" to availableMemoryMB,
        "performance.memory_total_mb" to totalMemoryMB,
        "performance.storage_available_gb" to availableStorageGB,
        "performance.storage_total_gb" to totalStorageGB,
        
        // Network Attributes
        "network.carrier" to networkCarrier,
        "network.country" to networkCountryCode,
        
        // Locale Attributes
        "locale.country" to deviceCountry,
        "locale.language" to deviceLanguage,
        "locale.full" to deviceLocale,
        "locale.timezone" to timeZone,
        
        // Capabilities
        "capabilities.nfc" to hasNFC,
        "capabilities.fingerprint" to hasFingerprint,
        "capabilities.camera" to hasCamera
    )
}
