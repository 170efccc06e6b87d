/*
 * Decides whether the running Android device is low-end by counting how many of four checks pass:
 * total RAM, CPU core count, API level and a model-name match. Two or more passing checks mean
 * low-end. isLowEndDevice runs all the private checks in turn and logs each result, and
 * getDeviceInfo calls it again to build its summary. Nothing is cached, so every call reads fresh
 * system values, and failures fall back to false or an error string.
 */
package com.alnolix.stampssdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Detector de rendimiento de dispositivos Android
 */
object DevicePerformanceDetector {

    private const val TAG = "DevicePerformanceDetector"

    // Umbrales de detección
    private const val LOW_END_RAM_THRESHOLD_MB = 3072  // 3GB
    private const val LOW_END_CPU_CORES = 4            // 4 cores o menos
    /**
     * The checks use <=, so API 26 itself counts as old, just as exactly 3072 MB or exactly 4
     * cores count as low.
     */
    private const val LOW_END_API_LEVEL = 26           // API 26 o menos (Android 8.0)

    // Lista de modelos conocidos de gama baja
    private val LOW_END_MODELS = setOf(
        "SM-A105", "SM-A205", "SM-A305",  // Samsung
        "SM-J410", "SM-J710",             // Samsung
        "REDMI 8A", "REDMI 9A", "REDMI 10A",  // Xiaomi Redmi series
        "MOTO E6", "MOTO E7", "MOTO G8",   // Motorola gama baja
        "LG-K220", "LG-K410", "LG-K500",  // LG gama baja
        "HUAWEI Y6", "HUAWEI Y7", "HUAWEI Y9" // Huawei gama baja
    )

    /**
     * Detecta si el dispositivo es de gama baja
     * Utiliza múltiples criterios
     *
     * @param context Contexto de la aplicación
     * @return true si es dispositivo gama baja, false en caso contrario
     */
    fun isLowEndDevice(context: Context): Boolean {
        // All four checks run every time, with no early exit, so every result is there for the
        // debug log below.
        return try {
            val ramCheck = isLowRAM(context)
            val cpuCheck = isLowEndCPU()
            val apiCheck = isOldAPILevel()
            val modelCheck = isKnownLowEndModel()

            // Logging detallado para depuración
            Log.d(TAG, "=== DETECCIÓN DISPOSITIVO GAMA BAJA ===")
            Log.d(TAG, "RAM baja: $ramCheck")
            Log.d(TAG, "CPU cores: ${Runtime.getRuntime().availableProcessors()}")
            Log.d(TAG, "API Level: ${Build.VERSION.SDK_INT}")
            Log.d(TAG, "Modelo: ${Build.MODEL}")
            Log.d(TAG, "Es modelo conocido gama baja: $modelCheck")

            // Criterio: Si cumple 2 o más criterios, se considera gama baja
            val criteriaCount = listOf(ramCheck, cpuCheck, apiCheck, modelCheck).count { it }
            val isLowEnd = criteriaCount >= 2

            Log.d(TAG, "Criterios cumplidos: $criteriaCount/4")
            Log.d(TAG, "Es dispositivo gama baja: $isLowEnd")
            Log.d(TAG, "=====================================")

            isLowEnd
        } catch (e: Exception) {
            // Any exception not caught inside a check ends here and returns false, which is the
            // high-end result.
            Log.e(TAG, "Error detectando dispositivo gama baja: ${e.message}")
            // En caso de error, asumir gama alta
            false
        }
    }

    /**
     * Verifica si el dispositivo tiene poca memoria RAM
     * Basado en la memoria física total del dispositivo
     */
    private fun isLowRAM(context: Context): Boolean {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            // totalMem is in bytes and the integer division rounds down, so 3,221,225,472 bytes
            // gives exactly 3072 MB, which meets the threshold.
            val totalRAMMB = memoryInfo.totalMem / (1024 * 1024)
            Log.d(TAG, "RAM total: ${totalRAMMB}MB")

            totalRAMMB <= LOW_END_RAM_THRESHOLD_MB
        } catch (e: Exception) {
            Log.e(TAG, "Error detectando RAM: ${e.message}")
            // This catch is local, so a RAM lookup failure only makes this one check false, and
            // the other three checks still count.
            false // Asumir RAM suficiente en caso de error
        }
    }

    /**
     * Verifica si el dispositivo tiene CPU de gama baja
     * Basado en el número de cores disponibles
     */
    private fun isLowEndCPU(): Boolean {
        // The count comes from processors available to the runtime at call time, not from a fixed
        // hardware figure.
        val cores = Runtime.getRuntime().availableProcessors()
        return cores <= LOW_END_CPU_CORES
    }

    /**
     * Verifica si el dispositivo tiene una versión de API antigua
     */
    private fun isOldAPILevel(): Boolean {
        return Build.VERSION.SDK_INT <= LOW_END_API_LEVEL
    }

    /**
     * Verifica si el dispositivo es un modelo conocido de gama baja
     * Basado en la lista predefinida de modelos
     */
    private fun isKnownLowEndModel(): Boolean {
        // This is a substring match and ignores case, so "Redmi 9A Pro" contains "REDMI 9A" and
        // "SM-A105F" contains "SM-A105".
        val model = Build.MODEL.uppercase()
        return LOW_END_MODELS.any { knownModel ->
            model.contains(knownModel.uppercase())
        }
    }

    /**
     * Función adicional para obtener información detallada del dispositivo
     */
    fun getDeviceInfo(context: Context): String {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            val totalRAMMB = memoryInfo.totalMem / (1024 * 1024)
            val cores = Runtime.getRuntime().availableProcessors()

            """
            Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}
            API Level: ${Build.VERSION.SDK_INT}
            RAM Total: ${totalRAMMB}MB
            CPU Cores: $cores
            Es gama baja: ${isLowEndDevice(context)}
            """.trimIndent()
        } catch (e: Exception) {
            "Error obteniendo info del dispositivo: ${e.message}"
        }
    }
}
