/*
 * Decides whether the current device may continue by first trying cheap allow paths (an exact
 * device signature match, or a high-scoring brand that has Google Play Services) and otherwise
 * running the emulator and virtual-camera detectors. validateDeviceSecurity is the only entry
 * point. It calls checkDeviceWhitelist and returns that result as-is when isAllowed is true;
 * otherwise calculateFinalSecurityScore folds both detectors' suspicion scores into a weighted
 * score. That score is then adjusted by Play Services, system-service and developer-setting
 * checks, clamped, and mapped to a SecurityStatus band and a confidence value. Only the two
 * detector instances persist between calls.
 */
package com.alnolix.stampssdk.utils.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Orquestador principal de validación de seguridad del dispositivo
 * 
 * Coordina detección de emuladores, cámaras virtuales y whitelist de dispositivos
 * para generar un score final de seguridad
 */
class DeviceSecurityValidator(private val context: Context) {
    
    companion object {
        private const val TAG = "DeviceSecurityValidator"
        private const val EMULATOR_THRESHOLD = 0.6f
        private const val VIRTUAL_CAMERA_THRESHOLD = 0.5f
        private const val COMBINED_THRESHOLD = 0.7f
    }
    
    /**
     * Both detectors are built once with the validator's context and reused on every call to
     * validateDeviceSecurity.
     */
    private val emulatorDetector = EmulatorDetector(context)
    private val virtualCameraDetector = VirtualCameraDetector(context)
    
    /**
     * Ejecuta validación completa de seguridad del dispositivo
     * @return SecurityValidationResult con score y recomendación
     */
    fun validateDeviceSecurity(): SecurityValidationResult {
        Log.i(TAG, "=== INICIANDO VALIDACIÓN DE SEGURIDAD DE DISPOSITIVO ===")
        Log.d(TAG, "Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}")
        Log.d(TAG, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        
        // 1. Verificar whitelist de dispositivos (fast path)
        val whitelistResult = checkDeviceWhitelist()
        // On either allow path the detectors never run, so the returned result has null
        // emulatorResult and virtualCameraResult, and callers must handle that.
        if (whitelistResult.isAllowed) {
            Log.i(TAG, "Dispositivo en whitelist - PERMITIDO: ${whitelistResult.reason}")
            return whitelistResult
        }
        
        // 2. Ejecutar detecciones de seguridad
        val emulatorResult = emulatorDetector.detectEmulator()
        // Both detectors always run on the full path, even when the emulator check already flags
        // the device, because the weighted formula needs both suspicion scores.
        val cameraResult = virtualCameraDetector.detectVirtualCamera()
        
        // 3. Calcular score combinado y tomar decisión
        val finalResult = calculateFinalSecurityScore(emulatorResult, cameraResult)
        
        Log.i(TAG, "=== RESULTADO FINAL DE VALIDACIÓN ===")
        Log.i(TAG, "Estado: ${finalResult.validationStatus}")
        Log.i(TAG, "Score final: ${finalResult.finalScore}")
        Log.i(TAG, "Confianza: ${(finalResult.confidence * 100).toInt()}%")
        Log.i(TAG, "=== FIN VALIDACIÓN DE SEGURIDAD ===")
        
        return finalResult
    }
    

    
    /**
     * Verifica si el dispositivo está en la lista de whitelist de dispositivos conocidos
     * @return SecurityValidationResult permitido si está en whitelist o es marca confiable,
     * o uno con REQUIRES_FULL_VALIDATION si no lo está
     */
    private fun checkDeviceWhitelist(): SecurityValidationResult {
        // The signature is manufacturer, model and hardware joined by underscores and lowercased.
        // For example "Samsung", "SM-G991B" and "exynos2100" give "samsung_sm-g991b_exynos2100",
        // which must equal a set entry exactly, so any extra character in any field misses.
        Log.d(TAG, "Verificando whitelist de dispositivos...")
        
        // Generar signature del dispositivo actual
        val deviceSignature = "${Build.MANUFACTURER}_${Build.MODEL}_${Build.HARDWARE}"
            .lowercase()
        
        // Base de datos mínima de dispositivos conocidos
        val knownRealDevices = setOf(
            // Samsung devices
            "samsung_sm-g991b_exynos2100",
            "samsung_sm-g996b_exynos2100",
            "samsung_sm-g998b_exynos2100",
            "samsung_sm-a525f_exynos1280",
            
            // Google Pixel devices
            "google_pixel 6_slider",
            "google_pixel 6 pro_slider",
            "google_pixel 7_slider",
            "google_pixel 7 pro_slider",
            "google_pixel 8_shiba",
            
            // Xiaomi devices
            "xiaomi_m2102j20sg_qcom",
            "xiaomi_2201116sg_qcom",
            "xiaomi_22041219g_qcom",
            
            // OnePlus devices
            "oneplus_le2123_qcom",
            "oneplus_le2125_qcom",
            
            // Huawei devices
            "huawei_els-nx9_kirin990",
            "huawei_ana-nx9_kirin990"
        )
        
        // Verificar si está en whitelist conocida
        if (knownRealDevices.contains(deviceSignature)) {
            // An exact signature match returns here, before isKnownEmulator runs, with score and
            // confidence both fixed at 1.0.
            return SecurityValidationResult(
                isAllowed = true,
                validationStatus = SecurityStatus.ALLOWED,
                finalScore = 1.0f,
                confidence = 1.0f,
                reason = "Dispositivo en whitelist de dispositivos conocidos",
                emulatorResult = null,
                virtualCameraResult = null
            )
        }
        
        // Verificar fabricantes confiables con criterios adicionales
        val trustedBrands = mapOf(
            "samsung" to 0.9f,
            "google" to 0.95f,
            "apple" to 0.95f,
            "xiaomi" to 0.8f,
            "oneplus" to 0.85f,
            "sony" to 0.9f,
            "lg" to 0.8f,
            "motorola" to 0.8f,
            "huawei" to 0.75f,
            "oppo" to 0.7f,
            "vivo" to 0.7f,
            "realme" to 0.7f
        )
        
        // The brand lookup uses the lowercased manufacturer, and unlisted brands get 0.5. Only
        // brands at 0.9 or more (samsung, google, apple, sony) can take the trusted-brand path
        // below, so xiaomi at 0.8 always falls through to full validation.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brandScore = trustedBrands[manufacturer] ?: 0.5f
        
        // No activar fast path para emuladores - deben seguir validación completa
        val isEmulator = isKnownEmulator()
        
        // A positive emulator check here only rules out the trusted-brand shortcut; execution
        // still reaches the REQUIRES_FULL_VALIDATION result below.
        if (isEmulator) {
            Log.d(TAG, "Emulador detectado - procediendo con validación completa sin whitelist")
            // Continuar con validación completa para emuladores
        } else if (brandScore >= 0.9f && hasGooglePlayServices()) {
            // The brand score is reused as both score and confidence, so a google device with Play
            // Services returns 0.95 for each.
            return SecurityValidationResult(
                isAllowed = true,
                validationStatus = SecurityStatus.ALLOWED_TRUSTED_BRAND,
                finalScore = brandScore,
                confidence = brandScore,
                reason = "Marca confiable con Google Play Services",
                emulatorResult = null,
                virtualCameraResult = null
            )
        }
        
        Log.d(TAG, "Dispositivo no está en whitelist (Brand score: $brandScore)")
        // isAllowed false is what makes validateDeviceSecurity continue to the detectors. The
        // brand score stored here is discarded, because the full path builds a new result.
        return SecurityValidationResult(
            isAllowed = false,
            validationStatus = SecurityStatus.REQUIRES_FULL_VALIDATION,
            finalScore = brandScore,
            confidence = 0.5f,
            reason = "Requiere validación completa",
            emulatorResult = null,
            virtualCameraResult = null
        )
    }
    
    /**
     * Calcula el score final de seguridad combinando resultados de todas las detecciones
     */
    private fun calculateFinalSecurityScore(
        emulatorResult: EmulatorDetectionResult,
        cameraResult: VirtualCameraDetectionResult
    ): SecurityValidationResult {
        
        // Each suspicion score is inverted into a trust value and weighted 0.6 for the emulator
        // and 0.4 for the camera. Bonuses and penalties are then applied, and the total is clamped
        // to 0..1 before banding.
        Log.d(TAG, "Calculando score final de seguridad...")
        
        // Pesos para cada tipo de detección (total = 1.0)
        val emulatorWeight = 0.6f  // Más peso a detección de emulador
        val cameraWeight = 0.4f    // Menos peso a detección de cámara virtual
        
        // Score inverso (1.0 - suspicionScore) para convertir a "confianza"
        val emulatorScore = 1.0f - emulatorResult.suspicionScore
        // Example: emulator suspicion 0.2 and camera suspicion 0.1 give trust values 0.8 and 0.9,
        // so the combined score is 0.8*0.6 + 0.9*0.4 = 0.84.
        val cameraScore = 1.0f - cameraResult.suspicionScore
        
        // Score combinado base
        val combinedScore = (emulatorScore * emulatorWeight) + (cameraScore * cameraWeight)
        
        // Ajustes adicionales basados en factores específicos
        var finalScore = combinedScore
        
        // Discriminar entre emuladores y dispositivos reales
        val isEmulatorDetected = emulatorResult.isEmulator
        val isVirtualCameraDetected = cameraResult.isVirtual
        
        Log.d(TAG, "🔍 Estado de detecciones:")
        Log.d(TAG, "  - Emulador detectado: $isEmulatorDetected")
        Log.d(TAG, "  - Cámara virtual detectada: $isVirtualCameraDetected")
        
        // Solo ejecutar bonuses si NO es emulador ni cámara virtual
        if (!isEmulatorDetected && !isVirtualCameraDetected) {
            Log.d(TAG, "✅ Ejecutando servicios de bonuses (dispositivo real)...")
            
            // Verificar disponibilidad de Google Play Services (indica dispositivo real)
            Log.d(TAG, "🔄 Ejecutando hasGooglePlayServices()...")
            val hasPlayServices = hasGooglePlayServices()
            Log.d(TAG, "  Resultado: $hasPlayServices")
            // Bonuses apply only when neither detector flagged the device and add at most 0.15.
            // Continuing the example, 0.84 can reach 0.99, and totals above 1.0 are clamped later.
            if (hasPlayServices) {
                finalScore += 0.1f
                Log.d(TAG, "  ✅ Bonus +0.1 por Google Play Services")
            }
            
            // Verificar otros indicadores de dispositivo real
            Log.d(TAG, "🔄 Ejecutando hasRealDeviceIndicators()...")
            val hasRealIndicators = hasRealDeviceIndicators()
            Log.d(TAG, "  Resultado: $hasRealIndicators")
            if (hasRealIndicators) {
                finalScore += 0.05f
                Log.d(TAG, "  ✅ Bonus +0.05 por indicadores de dispositivo real")
            }
        } else {
            Log.d(TAG, "⚠️ NO se ejecutan servicios de bonuses - emulador o cámara virtual detectados")
        }
        
        // Penalty por configuraciones sospechosas
        if (isDeveloperOptionsEnabled()) {
            // This penalty applies on every full-validation path, flagged or not, whenever
            // isDeveloperOptionsEnabled returns true.
            finalScore -= 0.05f
            Log.d(TAG, "Penalty -0.05 por opciones de desarrollador habilitadas")
        }
        
        // Penalty adicional por indicadores múltiples de emulador
        if (isEmulatorDetected && isVirtualCameraDetected) {
            // The 0.2 penalty needs both flags set. That case also gets no bonuses, so a combined
            // score of 0.5 drops to 0.3, or to 0.25 with developer options on.
            finalScore -= 0.2f
            Log.d(TAG, "Penalty -0.2 por emulador + cámara virtual detectados")
        }
        
        // Asegurar que el score esté en rango [0.0, 1.0]
        finalScore = finalScore.coerceIn(0.0f, 1.0f)
        
        // Calcular confianza a partir del score final
        val confidence = when {
            // Confidence is not monotonic in the score. Below 0.4 it jumps back to 0.9 because it
            // then expresses confidence that the device is problematic, so 0.3 gives 0.9 while 0.5
            // gives 0.6.
            finalScore >= 0.8f -> 0.95f  // Alta confianza
            finalScore >= 0.6f -> 0.8f   // Confianza media-alta
            finalScore >= 0.4f -> 0.6f   // Confianza media
            else -> 0.9f                 // Alta confianza en que es problemático
        }
        
        // The bands use the clamped score, for example 0.72 is ALLOWED, 0.65 is
        // ALLOWED_WITH_WARNING and 0.49 is BLOCKED.
        val validationStatus = when {
            finalScore >= 0.7f -> SecurityStatus.ALLOWED
            finalScore >= 0.5f -> SecurityStatus.ALLOWED_WITH_WARNING
            else -> SecurityStatus.BLOCKED
        }
        
        Log.d(TAG, "Scores - Emulador: $emulatorScore, Cámara: $cameraScore")
        Log.d(TAG, "Score combinado: $combinedScore, Score final: $finalScore")
        
        // ALLOWED_WITH_WARNING still counts as allowed, so only BLOCKED sets isAllowed to false.
        return SecurityValidationResult(
            isAllowed = validationStatus != SecurityStatus.BLOCKED,
            validationStatus = validationStatus,
            finalScore = finalScore,
            confidence = confidence,
            reason = when (validationStatus) {
                // This function only produces three of the statuses. The else branch covers
                // ALLOWED_TRUSTED_BRAND and REQUIRES_FULL_VALIDATION so the when stays exhaustive.
                SecurityStatus.ALLOWED -> "Dispositivo validado como seguro"
                SecurityStatus.ALLOWED_WITH_WARNING -> "Dispositivo permitido con advertencias"
                SecurityStatus.BLOCKED -> "Dispositivo bloqueado por seguridad"
                else -> "Estado indeterminado"
            },
            emulatorResult = emulatorResult,
            virtualCameraResult = cameraResult
        )
    }
    
    /**
     * Verifica si Google Play Services está disponible
     */
    private fun hasGooglePlayServices(): Boolean {
        // Only ConnectionResult.SUCCESS counts. Any other result code, or any exception from the
        // availability check, yields false. This can run twice per validation, once for the brand
        // shortcut and once for the bonus.
        return try {
            val availability = GoogleApiAvailability.getInstance()
            val resultCode = availability.isGooglePlayServicesAvailable(context)
            resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS
        } catch (e: Exception) {
            Log.w(TAG, "Error verificando Google Play Services: ${e.message}")
            false
        }
    }
    
    /**
     * Verifica otros indicadores de dispositivo real
     */
    private fun hasRealDeviceIndicators(): Boolean {
        // Counts which of the battery, telephony and connectivity services getSystemService
        // returns as non-null. At least two of the three are required, and a service whose lookup
        // throws simply does not count.
        var indicators = 0
        
        // 1. Servicio de batería disponible
        try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE)
            if (batteryManager != null) indicators++
        } catch (e: Exception) { /* ignore */ }
        
        // 2. Servicio de telefonía disponible
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE)
            if (telephonyManager != null) indicators++
        } catch (e: Exception) { /* ignore */ }
        
        // 3. Servicio de conectividad disponible
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            if (connectivityManager != null) indicators++
        } catch (e: Exception) { /* ignore */ }
        
        return indicators >= 2
    }
    
    /**
     * Verifica si las opciones de desarrollador están habilitadas
     */
    private fun isDeveloperOptionsEnabled(): Boolean {
        return try {
            // The development-settings flag is read with a default of 0, so an absent setting
            // reads as disabled. Any non-zero value means enabled, and an exception returns false,
            // which avoids the penalty.
            Settings.Secure.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Verifica si el dispositivo es un emulador conocido
     */
    private fun isKnownEmulator(): Boolean {
        // Applies substring and prefix tests to Build fields, and any single match marks the
        // device as an emulator. Matching is case-sensitive except for the manufacturer "unknown"
        // test, and a PRODUCT containing "sdk" anywhere is enough on its own.
        Log.d(TAG, "Verificando si es emulador conocido...")
        
        // Log de propiedades críticas del dispositivo
        Log.d(TAG, "FINGERPRINT: ${Build.FINGERPRINT}")
        Log.d(TAG, "MODEL: ${Build.MODEL}")
        Log.d(TAG, "PRODUCT: ${Build.PRODUCT}")
        Log.d(TAG, "HARDWARE: ${Build.HARDWARE}")
        
        // Verificaciones únicas de Android Studio
        val isAndroidStudioEmulator = 
            Build.FINGERPRINT.startsWith("google/sdk_gphone") ||
            Build.MODEL.contains("sdk_gphone") ||
            Build.PRODUCT.contains("sdk_gphone") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish")
        
        // Verificaciones de otros emuladores conocidos
        val isGenericEmulator = (
            Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.FINGERPRINT.contains("test-keys") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.MANUFACTURER.equals("unknown", ignoreCase = true) ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT.contains("sdk") ||
            Build.PRODUCT.contains("google_sdk") ||
            Build.PRODUCT.contains("sdk_x86")
        )
        
        // Both groups are evaluated in full before combining, so the debug logs below always show
        // each group's outcome.
        val isEmulator = isAndroidStudioEmulator || isGenericEmulator
        
        Log.d(TAG, "¿Es Android Studio Emulator?: $isAndroidStudioEmulator")
        Log.d(TAG, "¿Es emulador genérico?: $isGenericEmulator")
        Log.d(TAG, "¿Es emulador?: $isEmulator")
        
        return isEmulator
    }
}
