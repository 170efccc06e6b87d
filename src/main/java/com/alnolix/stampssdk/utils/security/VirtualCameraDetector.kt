/*
 * Decides whether the device's camera looks virtual by running five independent heuristic checks
 * and counting how many come back suspicious. detectVirtualCamera is the only public entry point.
 * It calls the private checks in a fixed order. Each check queries PackageManager, CameraManager
 * or SensorManager afresh through the stored Context and returns a CameraCheck holding a name, a
 * suspicious flag, the indicator strings it collected and a description. No state is kept between
 * calls, so each run reflects the current system services. Every check catches its own exceptions
 * and turns them into an indicator, so a failing service adds suspicion instead of aborting the
 * run.
 */
package com.alnolix.stampssdk.utils.security

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

/**
 * Detector de cámaras virtuales mediante análisis de características y comportamiento.
 * Las cámaras virtuales típicamente tienen características específicas que las diferencian.
 */
class VirtualCameraDetector(private val context: Context) {
    
    companion object {
        /**
         * Log tag shared by every Log.d call here, so one filter shows a whole detection run.
         */
        private const val TAG = "VirtualCameraDetector"
    }
    
    /**
     * Ejecuta todas las verificaciones de detección de cámara virtual
     */
    fun detectVirtualCamera(): VirtualCameraDetectionResult {
        Log.d(TAG, "=== INICIANDO DETECCIÓN DE CÁMARA VIRTUAL ===")
        
        // Checks are appended in the order they run, which is the order the result exposes them,
        // while suspiciousCount tallies only the flagged ones.
        val checks = mutableListOf<CameraCheck>()
        var suspiciousCount = 0
        
        // 1. Verificar presencia de cámaras físicas
        val physicalCheck = checkPhysicalCameraAvailability()
        checks.add(physicalCheck)
        if (physicalCheck.isSuspicious) suspiciousCount++
        
        // 2. Verificar características técnicas
        val characteristicsCheck = checkCameraCharacteristics()
        checks.add(characteristicsCheck)
        if (characteristicsCheck.isSuspicious) suspiciousCount++
        
        // 3. Verificar capacidades avanzadas
        val capabilitiesCheck = checkCameraCapabilities()
        checks.add(capabilitiesCheck)
        if (capabilitiesCheck.isSuspicious) suspiciousCount++
        
        // 4. Verificar sensores relacionados
        val sensorsCheck = checkRelatedSensors()
        checks.add(sensorsCheck)
        if (sensorsCheck.isSuspicious) suspiciousCount++
        
        // 5. Verificar formatos soportados
        val formatsCheck = checkSupportedFormats()
        checks.add(formatsCheck)
        if (formatsCheck.isSuspicious) suspiciousCount++
        
        // 0.0 = real, 1.0 = virtual
        val suspicionScore = suspiciousCount.toFloat() / checks.size
        // The verdict uses the count, not the score. With five checks, two flagged gives a score
        // of 2/5 = 0.4 and isVirtual true, while one flagged gives 0.2 and false. Because
        // checks.size is always 5 here, the score moves in steps of 0.2.
        val isVirtual = suspiciousCount >= 2 // Si 2 o más checks son sospechosos
        
        // checks.size is formatted as a float, so this line reads like 2/5.0.
        Log.d(TAG, "Resultado detección: $suspiciousCount/${checks.size.toFloat()} checks sospechosos")
        Log.d(TAG, "Score de sospecha: $suspicionScore")
        Log.d(TAG, "¿Es cámara virtual?: $isVirtual")
        Log.d(TAG, "=== FIN DETECCIÓN DE CÁMARA VIRTUAL ===")
        
        // Arguments are positional: the verdict, the fraction of flagged checks, all five
        // CameraCheck objects including the unflagged ones, and the raw count.
        return VirtualCameraDetectionResult(
            isVirtual,
            suspicionScore,
            checks,
            suspiciousCount
        )
    }
    
    /**
     * 1. Verificar disponibilidad de cámaras físicas
     */
    private fun checkPhysicalCameraAvailability(): CameraCheck {
        Log.d(TAG, "Verificando disponibilidad de cámara física...")
        
        // Every missing feature or camera problem adds one indicator, and any single one makes
        // this check suspicious.
        val suspiciousIndicators = mutableListOf<String>()
        
        // Verificar PackageManager
        val pm = context.packageManager
        // The three features are tested independently, so a device with a camera but no flash
        // still gets one indicator and this whole check is flagged.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            suspiciousIndicators.add("Sin feature CAMERA")
        }
        
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            suspiciousIndicators.add("Sin feature CAMERA_AUTOFOCUS")
        }
        
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            suspiciousIndicators.add("Sin feature CAMERA_FLASH")
        }
        
        // Verificar CameraManager
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraManager.cameraIdList
            
            // An empty id list only adds an indicator here. The later per-camera checks then loop
            // over nothing and add no indicators of their own, so zero cameras flags only this
            // check among the camera ones.
            if (cameraIds.isEmpty()) {
                suspiciousIndicators.add("No hay cámaras disponibles")
            } else {
                Log.d(TAG, "Cámaras encontradas: ${cameraIds.size}")
            }
            
        } catch (e: Exception) {
            // Any exception, such as a failed cast of the service, is recorded as an indicator
            // with its message, which alone is enough to flag this check.
            suspiciousIndicators.add("Error accediendo CameraManager: ${e.message}")
        }
        
        val isSuspicious = suspiciousIndicators.isNotEmpty()
        
        return CameraCheck(
            "Physical Camera Availability",
            isSuspicious,
            suspiciousIndicators,
            "Verificación de disponibilidad de cámara física"
        )
    }
    
    /**
     * 2. Verificar características técnicas de la cámara
     */
    private fun checkCameraCharacteristics(): CameraCheck {
        Log.d(TAG, "Verificando características de cámara...")
        
        // Indicators are collected across all cameras, and any one of them on any camera flags the
        // check.
        val suspiciousIndicators = mutableListOf<String>()
        
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraManager.cameraIdList
            
            for (cameraId in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                
                // Verificar nivel de soporte de hardware
                val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                // Only the LEGACY level counts; every other level, or a null value, passes this
                // step.
                if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    suspiciousIndicators.add("Cámara $cameraId: Nivel LEGACY (posible virtual)")
                }
                
                // Verificar capacidades disponibles
                val availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                // A null or empty array and an array holding just the single value 0 are separate
                // indicators. With two or more capabilities this step adds nothing.
                if (availableCapabilities == null || availableCapabilities.isEmpty()) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin capacidades definidas")
                } else if (availableCapabilities.size == 1 && availableCapabilities[0] == 0) {
                    suspiciousIndicators.add("Cámara $cameraId: Solo compatibilidad básica")
                }
                
                // Verificar orientación del sensor
                val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                // Only absence is checked here and for the physical size below; any present value
                // passes.
                if (sensorOrientation == null) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin orientación de sensor")
                }
                
                // Verificar tamaño físico del sensor
                val physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                if (physicalSize == null) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin información de tamaño físico del sensor")
                }
                
                // Logged per camera, where a null capability array shows as 0.
                Log.d(TAG, "Cámara $cameraId - Nivel: $hardwareLevel, Capacidades: ${availableCapabilities?.size ?: 0}")
            }
            
        } catch (e: Exception) {
            // One exception ends the loop, so cameras after the failing id are never examined, and
            // the error itself flags the check.
            suspiciousIndicators.add("Error analizando características: ${e.message}")
        }
        
        val isSuspicious = suspiciousIndicators.isNotEmpty()
        
        return CameraCheck(
            "Camera Characteristics",
            isSuspicious,
            suspiciousIndicators,
            "Análisis de características técnicas de la cámara"
        )
    }
    
    /**
     * 3. Verificar capacidades avanzadas de la cámara
     */
    private fun checkCameraCapabilities(): CameraCheck {
        Log.d(TAG, "Verificando capacidades de cámara...")
        
        val suspiciousIndicators = mutableListOf<String>()
        
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraManager.cameraIdList
            
            for (cameraId in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                
                // Verificar autoenfoque
                val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                // A null or empty mode array and a one-element array holding only
                // CONTROL_AF_MODE_OFF are distinct indicators; any other list passes.
                if (afModes == null || afModes.isEmpty()) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin modos de enfoque")
                } else if (afModes.size == 1 && afModes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                    suspiciousIndicators.add("Cámara $cameraId: Solo modo de enfoque OFF")
                }
                
                // Verificar flash disponible
                val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                // Comparing with true also flags a null value, so a camera that does not report
                // flash counts the same as one without flash.
                if (flashAvailable != true) {
                    suspiciousIndicators.add("Cámara $cameraId: Flash no disponible")
                }
                
                // Verificar estabilización óptica
                val opticalStabilization = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
                // Only a missing key is flagged; a stabilization array with any content passes.
                if (opticalStabilization == null) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin información de estabilización")
                }
                
                // Verificar zoom digital máximo
                val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                // Null and a maximum of 1.0 or less both add an indicator, while a value such as
                // 1.5 passes.
                if (maxZoom == null || maxZoom <= 1.0f) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin capacidad de zoom digital")
                }
                
                Log.d(TAG, "Cámara $cameraId - Enfoque: ${afModes?.size ?: 0}, Flash: $flashAvailable, Zoom: $maxZoom")
            }
            
        } catch (e: Exception) {
            suspiciousIndicators.add("Error verificando capacidades: ${e.message}")
        }
        
        // Unlike checks 1, 2 and 5, this one needs two indicators. They add up over every camera,
        // so two cameras each reporting no flash already reach the threshold, as does a single
        // camera lacking both flash and zoom.
        val isSuspicious = suspiciousIndicators.size >= 2
        
        return CameraCheck(
            "Camera Capabilities",
            isSuspicious,
            suspiciousIndicators,
            "Verificación de capacidades avanzadas de cámara"
        )
    }
    
    /**
     * 4. Verificar sensores relacionados con la cámara
     */
    private fun checkRelatedSensors(): CameraCheck {
        Log.d(TAG, "Verificando sensores relacionados...")
        
        val suspiciousIndicators = mutableListOf<String>()
        
        try {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // The full list feeds the vendor and name scan below. The four default sensors are
            // looked up separately because only their presence matters.
            val allSensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
            
            // Verificar sensores combinados que típicamente acompañan a las cámaras reales
            val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
            
            // En un dispositivo real con cámara, típicamente están presentes
            if (gyroscope == null) suspiciousIndicators.add("Sin sensor giroscopio")
            // Each missing sensor adds its own indicator, so two absent sensors alone flag this
            // check.
            if (accelerometer == null) suspiciousIndicators.add("Sin acelerómetro")
            if (magnetometer == null) suspiciousIndicators.add("Sin magnetómetro")
            if (lightSensor == null) suspiciousIndicators.add("Sin sensor de luz")
            
            // Verificar nombres de sensores sospechosos
            var genericSensorCount = 0
            for (sensor in allSensors) {
                // Both conditions must hold, so a Google vendor or the name alone adds nothing.
                // Each matching sensor adds its own indicator, and two such sensors reach the
                // threshold by themselves.
                if (sensor.vendor.contains("Google") && sensor.name.contains("Goldfish")) {
                    suspiciousIndicators.add("Sensor de emulador detectado: ${sensor.name}")
                }
                // A blank vendor, or Unknown in any letter case, counts as generic.
                if (sensor.vendor.equals("Unknown", ignoreCase = true) || sensor.vendor.isEmpty()) {
                    genericSensorCount++
                }
            }
            
            // Integer division applies. With 5 sensors the limit is 5/2 = 2, so 3 generic sensors
            // are needed. An empty list gives 0 > 0, which never adds an indicator.
            if (genericSensorCount > allSensors.size / 2) {
                suspiciousIndicators.add("Demasiados sensores con fabricante desconocido: $genericSensorCount/${allSensors.size}")
            }
            
            Log.d(TAG, "Sensores totales: ${allSensors.size}, Genéricos: $genericSensorCount")
            
        } catch (e: Exception) {
            suspiciousIndicators.add("Error verificando sensores: ${e.message}")
        }
        
        // Two indicators are required, so a device missing only a light sensor is not flagged,
        // while one missing both the gyroscope and the magnetometer is.
        val isSuspicious = suspiciousIndicators.size >= 2
        
        return CameraCheck(
            "Related Sensors",
            isSuspicious,
            suspiciousIndicators,
            "Verificación de sensores relacionados con funcionamiento de cámara"
        )
    }
    
    /**
     * 5. Verificar formatos soportados por la cámara
     */
    private fun checkSupportedFormats(): CameraCheck {
        Log.d(TAG, "Verificando formatos soportados...")
        
        val suspiciousIndicators = mutableListOf<String>()
        
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraManager.cameraIdList
            
            for (cameraId in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                
                if (map == null) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin mapa de configuración de stream")
                    // This skips the JPEG and YUV tests and the log line for this camera, leaving
                    // a single indicator for it.
                    continue
                }
                
                // Verificar formatos de imagen soportados
                val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)
                
                // The three branches are exclusive. Fewer than three JPEG sizes yields one
                // indicator and skips the uniformity and maximum-size tests.
                if (jpegSizes == null || jpegSizes.isEmpty()) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin soporte para JPEG")
                } else if (jpegSizes.size < 3) {
                    // Verificar si solo soporta resoluciones muy básicas (sospechoso para cámara real)
                    suspiciousIndicators.add("Cámara $cameraId: Muy pocas resoluciones JPEG (${jpegSizes.size})")
                } else {
                    // Verificar si hay resoluciones muy uniformes (sospechoso)
                    val uniformResolutions = jpegSizes.all { size ->
                        size.width == 640 || size.width == 1280 || size.width == 1920
                    }
                    // The all test is true only if every width is 640, 1280 or 1920; heights are
                    // ignored. For example, 640x480, 1280x720 and 1920x1080 are flagged as
                    // uniform, while adding 4000x3000 clears it.
                    if (uniformResolutions) {
                        suspiciousIndicators.add("Cámara $cameraId: Resoluciones muy uniformes (posible virtual)")
                    }
                    
                    // Verificar resolución máxima muy baja
                    val maxResolution = jpegSizes.maxByOrNull { it.width * it.height }
                    // maxResolution cannot be null in this branch, because it runs only with at
                    // least three sizes. The limit is 1920 x 1080 = 2,073,600 pixels, so a largest
                    // size of 1920x1080 passes and 1280x720 (921,600) is flagged.
                    if (maxResolution != null && maxResolution.width * maxResolution.height < 2073600) { // < 1080p
                        suspiciousIndicators.add("Cámara $cameraId: Resolución máxima muy baja (${maxResolution.width}x${maxResolution.height})")
                    }
                }
                
                // Verificar formato YUV
                val yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888)
                // This runs for every camera that has a map, whatever the JPEG result was.
                if (yuvSizes == null || yuvSizes.isEmpty()) {
                    suspiciousIndicators.add("Cámara $cameraId: Sin soporte para YUV_420_888")
                }
                
                Log.d(TAG, "Cámara $cameraId - JPEG sizes: ${jpegSizes?.size ?: 0}, YUV sizes: ${yuvSizes?.size ?: 0}")
            }
            
        } catch (e: Exception) {
            suspiciousIndicators.add("Error verificando formatos: ${e.message}")
        }
        
        // Any single indicator flags the check, so one camera with only two JPEG sizes is enough.
        val isSuspicious = suspiciousIndicators.isNotEmpty()
        
        return CameraCheck(
            "Supported Formats",
            isSuspicious,
            suspiciousIndicators,
            "Verificación de formatos y resoluciones soportadas"
        )
    }
}
