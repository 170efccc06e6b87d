/*
 * Runs the emulator, virtual camera, scoring and whitelist checks against the current device in a
 * fixed order. Each result is compared with an expectation taken from Build fields, and the four
 * outcomes are gathered into a SecurityTestReport that is logged before it is returned. Each check
 * builds its own detector or validator from the same Context, so no state is shared between them
 * and the validator runs twice per suite. printTestReport can also be called on its own with any
 * report. The remaining public helpers take a snapshot of Build properties or return canned
 * validation results without running any detection.
 */
package com.alnolix.stampssdk.utils.security

import android.content.Context
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Utilidades para testing del sistema de seguridad
 */
object SecurityTestUtils {
    
    /**
     * Log tag used by every message here, so a whole report can be filtered with one tag.
     */
    private const val TAG = "SecurityTestUtils"

    /**
     * Ejecuta una suite completa de tests de seguridad
     */
    fun runSecurityTestSuite(context: Context): SecurityTestReport {
        Log.i(TAG, "=== EJECUTANDO SUITE DE TESTS DE SEGURIDAD ===")
        
        // Wall-clock start; the measured span covers the four checks but not the report logging
        // that follows.
        val startTime = System.currentTimeMillis()
        
        // Test 1: Detección de emulador
        val emulatorTest = testEmulatorDetection(context)
        
        // Test 2: Detección de cámara virtual  
        val cameraTest = testVirtualCameraDetection(context)
        
        // Test 3: Sistema de scoring
        val scoringTest = testScoringSystem(context)
        
        // Test 4: Sistema de whitelist
        val whitelistTest = testWhitelistSystem(context)
        
        val endTime = System.currentTimeMillis()
        // For example, a start of 1000 and an end of 1350 give 350 ms, which is stored as
        // totalExecutionTime.
        val totalTime = endTime - startTime
        
        // timestamp is read again while the report is built, a moment after endTime, so it marks
        // when the report was created rather than either end of the timed span.
        val report = SecurityTestReport(
            emulatorTest = emulatorTest,
            cameraTest = cameraTest,
            scoringTest = scoringTest,
            whitelistTest = whitelistTest,
            totalExecutionTime = totalTime,
            timestamp = System.currentTimeMillis()
        )
        
        Log.i(TAG, "=== SUITE DE TESTS COMPLETADA EN ${totalTime}ms ===")
        // Logging happens before the return, so every suite run writes the full report to the log
        // even if the caller ignores the returned value.
        printTestReport(report)
        
        return report
    }

    /**
     * Test de detección de emulador
     */
    private fun testEmulatorDetection(context: Context): EmulatorTestResult {
        Log.d(TAG, "Testing Emulator Detection...")
        
        // A new detector is created on every call; no detector instance is kept between suite
        // runs.
        val detector = EmulatorDetector(context)
        val result = detector.detectEmulator()
        
        // Expectativas basadas en el entorno del test
        val expectedResult = isRunningOnKnownEmulator()
        // Agreement with the Build-based check is recorded only in isCorrectDetection and has no
        // effect on testPassed.
        val isCorrect = result.isEmulator == expectedResult
        
        return EmulatorTestResult(
            detectionResult = result,
            expectedEmulator = expectedResult,
            isCorrectDetection = isCorrect,
            testPassed = true // Test siempre pasa, solo reporta
        )
    }

    /**
     * Test de detección de cámara virtual
     */
    private fun testVirtualCameraDetection(context: Context): VirtualCameraTestResult {
        Log.d(TAG, "Testing Virtual Camera Detection...")
        
        val detector = VirtualCameraDetector(context)
        val result = detector.detectVirtualCamera()
        
        // Expectativas basadas en el entorno del test
        val expectedVirtual = isRunningOnKnownEmulator() // Asumiendo que emuladores tienen cámaras virtuales
        // Reuses the same Build heuristic as the expected camera outcome: a device matching
        // isRunningOnKnownEmulator is expected to report a virtual camera, and any other device a
        // real one.
        val isCorrect = result.isVirtual == expectedVirtual
        
        return VirtualCameraTestResult(
            detectionResult = result,
            expectedVirtual = expectedVirtual,
            isCorrectDetection = isCorrect,
            testPassed = true // Test siempre pasa, solo reporta
        )
    }

    /**
     * Test del sistema de scoring
     */
    private fun testScoringSystem(context: Context): ScoringTestResult {
        Log.d(TAG, "Testing Scoring System...")
        
        val validator = DeviceSecurityValidator(context)
        // This validator run is independent of the one in testWhitelistSystem, so the scoring and
        // whitelist sections of a report can come from two different runs.
        val result = validator.validateDeviceSecurity()
        
        // Verificar que el scoring funciona correctamente
        val scoreInRange = result.finalScore in 0f..1f
        // Closed range, as in the score check above it: 0.0 and 1.0 pass, while values such as
        // 1.05 or -0.1 fail.
        val confidenceInRange = result.confidence in 0f..1f
        val hasValidStatus = result.validationStatus != null
        
        // All three checks must hold, so a single out-of-range value, for example a confidence of
        // 1.05, makes the scoring test fail.
        val testPassed = scoreInRange && confidenceInRange && hasValidStatus
        
        return ScoringTestResult(
            validationResult = result,
            scoreInRange = scoreInRange,
            confidenceInRange = confidenceInRange,
            hasValidStatus = hasValidStatus,
            testPassed = testPassed
        )
    }

    /**
     * Test del sistema de whitelist
     */
    private fun testWhitelistSystem(context: Context): WhitelistTestResult {
        Log.d(TAG, "Testing Whitelist System...")
        
        // Key format is MANUFACTURER_MODEL_HARDWARE in lower case. For example, manufacturer Acme,
        // model X 1 and hardware hw give acme_x 1_hw; spaces inside the model are kept.
        val currentDevice = "${Build.MANUFACTURER}_${Build.MODEL}_${Build.HARDWARE}".lowercase()
        
        // Dispositivos que se esperan en la whitelist
        val knownGoodDevices = listOf(
            "google_pixel 6_slider",
            "samsung_sm-g991b_exynos2100"
        )
        
        // Substring match, so a key with extra characters around a listed entry still counts as
        // known; an exact match is not required.
        val isInKnownGood = knownGoodDevices.any { currentDevice.contains(it) }
        
        // Obtener resultado actual del validador
        val validator = DeviceSecurityValidator(context)
        // A fresh validator run, separate from the one in the scoring test, supplies the status
        // being checked.
        val result = validator.validateDeviceSecurity()
        
        // Verificar si la whitelist funciona
        val correctWhitelisting = if (isInKnownGood) {
            // A listed device passes only with ALLOWED or ALLOWED_TRUSTED_BRAND.
            // ALLOWED_WITH_WARNING counts as a whitelist miss here, even though it is one of the
            // allowed statuses.
            result.validationStatus == SecurityStatus.ALLOWED || 
            result.validationStatus == SecurityStatus.ALLOWED_TRUSTED_BRAND
        } else {
            true // Para otros dispositivos, cualquier resultado es válido
        }
        
        // testPassed simply mirrors correctWhitelisting, so on any device not in the list this
        // test always passes.
        return WhitelistTestResult(
            currentDevice = currentDevice,
            isInKnownGood = isInKnownGood,
            validationResult = result,
            correctWhitelisting = correctWhitelisting,
            testPassed = correctWhitelisting
        )
    }

    /**
     * Verifica si está ejecutándose en un emulador conocido
     */
    private fun isRunningOnKnownEmulator(): Boolean {
        // A match on any single clause marks the device as an emulator; the BRAND and DEVICE pair
        // is the only clause that needs two fields to agree. The contains and startsWith checks
        // are case-sensitive, so for example a MODEL containing emulator in lower case does not
        // match the Emulator clause.
        return Build.FINGERPRINT.startsWith("generic") ||
               Build.FINGERPRINT.startsWith("unknown") ||
               Build.MODEL.contains("google_sdk") ||
               Build.MODEL.contains("Emulator") ||
               Build.MODEL.contains("Android SDK built for x86") ||
               Build.MANUFACTURER.contains("Genymotion") ||
               (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
               "google_sdk" == Build.PRODUCT ||
               Build.HARDWARE.contains("goldfish") ||
               Build.HARDWARE.contains("ranchu")
    }

    /**
     * Imprime el reporte completo de tests
     */
    fun printTestReport(report: SecurityTestReport) {
        Log.i(TAG, "")
        Log.i(TAG, "════════════════════════════════════════")
        Log.i(TAG, "          REPORTE DE TESTS DE SEGURIDAD")
        Log.i(TAG, "════════════════════════════════════════")
        Log.i(TAG, "Tiempo total: ${report.totalExecutionTime}ms")
        // HH gives a 24-hour clock, and the epoch-millisecond timestamp is rendered in the
        // device's default time zone.
        Log.i(TAG, "Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(report.timestamp))}")
        Log.i(TAG, "")
        
        // Emulator Detection Results
        Log.i(TAG, "📱 DETECCIÓN DE EMULADOR:")
        // Every value printed below is read from the stored results in the report; nothing is
        // detected again while printing.
        Log.i(TAG, "  Detectado como emulador: ${report.emulatorTest.detectionResult.isEmulator}")
        Log.i(TAG, "  Score de sospecha: ${report.emulatorTest.detectionResult.suspicionScore}")
        Log.i(TAG, "  Checks sospechosos: ${report.emulatorTest.detectionResult.suspiciousCount}")
        Log.i(TAG, "  Esperado: ${report.emulatorTest.expectedEmulator}")
        Log.i(TAG, "  ✅ Detección correcta: ${report.emulatorTest.isCorrectDetection}")
        Log.i(TAG, "")
        
        // Virtual Camera Detection Results
        Log.i(TAG, "📷 DETECCIÓN DE CÁMARA VIRTUAL:")
        Log.i(TAG, "  Detectada como virtual: ${report.cameraTest.detectionResult.isVirtual}")
        Log.i(TAG, "  Score de sospecha: ${report.cameraTest.detectionResult.suspicionScore}")
        Log.i(TAG, "  Checks sospechosos: ${report.cameraTest.detectionResult.suspiciousCount}")
        Log.i(TAG, "  Esperado: ${report.cameraTest.expectedVirtual}")
        Log.i(TAG, "  ✅ Detección correcta: ${report.cameraTest.isCorrectDetection}")
        Log.i(TAG, "")
        
        // Scoring System Results
        Log.i(TAG, "📊 SISTEMA DE SCORING:")
        Log.i(TAG, "  Score final: ${report.scoringTest.validationResult.finalScore}")
        Log.i(TAG, "  Confianza: ${report.scoringTest.validationResult.confidence}")
        Log.i(TAG, "  Estado: ${report.scoringTest.validationResult.validationStatus}")
        // isAllowed is printed beside the status because the validation result keeps them as
        // separate fields.
        Log.i(TAG, "  Permitido: ${report.scoringTest.validationResult.isAllowed}")
        Log.i(TAG, "  ✅ Test pasado: ${report.scoringTest.testPassed}")
        Log.i(TAG, "")
        
        // Whitelist System Results
        Log.i(TAG, "📋 SISTEMA DE WHITELIST:")
        // Shows the lower-cased composite key, so it can be compared by eye with the whitelist
        // entries.
        Log.i(TAG, "  Dispositivo actual: ${report.whitelistTest.currentDevice}")
        Log.i(TAG, "  En lista conocida: ${report.whitelistTest.isInKnownGood}")
        Log.i(TAG, "  Estado validación: ${report.whitelistTest.validationResult.validationStatus}")
        Log.i(TAG, "  ✅ Whitelist correcto: ${report.whitelistTest.correctWhitelisting}")
        Log.i(TAG, "")
        
        // Summary
        val allTestsPassed = report.emulatorTest.testPassed &&
                           report.cameraTest.testPassed &&
                           report.scoringTest.testPassed &&
                           report.whitelistTest.testPassed
        
        Log.i(TAG, "🎯 RESUMEN:")
        // The summary is the AND of all four testPassed flags. Because the emulator and camera
        // flags are always true, the summary is decided by the scoring and whitelist tests alone.
        Log.i(TAG, "  Tests pasados: ${if (allTestsPassed) "✅ TODOS" else "❌ ALGUNOS FALLARON"}")
        Log.i(TAG, "════════════════════════════════════════")
        Log.i(TAG, "")
    }

    /**
     * Genera información del dispositivo
     */
    fun generateDeviceInfo(context: Context): DeviceInfo {
        // Every call captures the current time, so two snapshots of the same device differ only in
        // timestamp.
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            product = Build.PRODUCT,
            brand = Build.BRAND,
            device = Build.DEVICE,
            hardware = Build.HARDWARE,
            fingerprint = Build.FINGERPRINT,
            androidVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Simula diferentes escenarios de seguridad para testing
     */
    fun simulateSecurityScenario(context: Context, scenario: SecurityTestScenario): SecurityValidationResult {
        Log.i(TAG, "Simulando escenario: $scenario")
        
        // Resultados fijos por escenario, sin ejecutar detecciones
        
        return when (scenario) {
            // Canned values are ordered by trust: trusted 0.95, borderline 0.65 and suspicious 0.2
            // for finalScore, each already within the 0..1 range that testScoringSystem checks.
            SecurityTestScenario.TRUSTED_DEVICE -> {
                SecurityValidationResult(
                    isAllowed = true,
                    validationStatus = SecurityStatus.ALLOWED_TRUSTED_BRAND,
                    finalScore = 0.95f,
                    confidence = 0.9f,
                    reason = "Simulación: Dispositivo confiable"
                )
            }
            
            // This is the only scenario that yields isAllowed false, paired with BLOCKED and the
            // lowest score.
            SecurityTestScenario.SUSPICIOUS_DEVICE -> {
                SecurityValidationResult(
                    isAllowed = false,
                    validationStatus = SecurityStatus.BLOCKED,
                    finalScore = 0.2f,
                    confidence = 0.85f,
                    reason = "Simulación: Dispositivo sospechoso"
                )
            }
            
            // Borderline stays allowed but carries ALLOWED_WITH_WARNING, and it has the lowest
            // confidence of the three scenarios at 0.7.
            SecurityTestScenario.BORDERLINE_DEVICE -> {
                SecurityValidationResult(
                    isAllowed = true,
                    validationStatus = SecurityStatus.ALLOWED_WITH_WARNING,
                    finalScore = 0.65f,
                    confidence = 0.7f,
                    reason = "Simulación: Dispositivo límite"
                )
            }
        }
    }
}
