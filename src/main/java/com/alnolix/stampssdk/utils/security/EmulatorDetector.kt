/*
 * Runs five independent emulator heuristics against the device: build properties, known emulator
 * files, CPU info and ABIs, network interfaces, and runtime memory and core count. Each heuristic
 * returns an EmulatorCheck with the human-readable indicators it found. detectEmulator calls them
 * in a fixed order, keeps every check, and counts how many flagged anything. That count becomes
 * both a fractional score and a yes/no verdict. The checks share no state, and every call reads
 * the system again from scratch.
 */
package com.alnolix.stampssdk.utils.security

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.NetworkInterface

/**
 * Detector de emuladores Android
 *
 * Implementa múltiples verificaciones para detectar si la aplicación
 * se ejecuta en un entorno emulado.
 */
class EmulatorDetector(private val context: Context) {

    companion object {
        private const val TAG = "EmulatorDetector"
    }

    /**
     * Realiza la detección completa de emulador
     * @return EmulatorDetectionResult con información detallada
     */
    fun detectEmulator(): EmulatorDetectionResult {
        Log.d(TAG, "=== INICIANDO DETECCIÓN DE EMULADOR ===")

        // Checks are appended in the same fixed order they are called, so a check's position in
        // the result is stable from call to call.
        val checks = mutableListOf<EmulatorCheck>()
        // Counts flagged checks, not indicators: a check that found three indicators still adds
        // only one.
        var suspiciousCount = 0

        // Verificación 1: Build properties
        val buildCheck = checkBuildProperties()
        checks.add(buildCheck)
        if (buildCheck.isSuspicious) suspiciousCount++

        // Verificación 2: Archivos del sistema
        val filesCheck = checkSystemFiles()
        checks.add(filesCheck)
        if (filesCheck.isSuspicious) suspiciousCount++

        // Verificación 3: Hardware properties
        val hardwareCheck = checkHardwareProperties()
        checks.add(hardwareCheck)
        if (hardwareCheck.isSuspicious) suspiciousCount++

        // Verificación 4: Network interfaces
        val networkCheck = checkNetworkInterfaces()
        checks.add(networkCheck)
        if (networkCheck.isSuspicious) suspiciousCount++

        // Verificación 5: Performance characteristics
        val performanceCheck = checkPerformanceIndicators()
        checks.add(performanceCheck)
        if (performanceCheck.isSuspicious) suspiciousCount++

        val totalChecks = checks.size.toFloat()
        // The score is flagged checks divided by the five checks run, so two flagged checks give
        // 0.4. It stays within 0.0 to 1.0 because the divisor is never zero.
        val suspicionScore = suspiciousCount.toFloat() / totalChecks
        // The verdict needs at least two independent checks to agree. A single flagged check gives
        // a score of 0.2 and a verdict of false, however many indicators that check holds.
        val isEmulator = suspiciousCount >= 2

        // totalChecks is a Float, so this line logs it as "5.0" rather than "5".
        Log.d(TAG, "Resultado detección: $suspiciousCount/$totalChecks checks sospechosos")
        Log.d(TAG, "Score de sospecha: $suspicionScore")
        Log.d(TAG, "¿Es emulador?: $isEmulator")
        Log.d(TAG, "=== FIN DETECCIÓN DE EMULADOR ===")

        return EmulatorDetectionResult(
            isEmulator = isEmulator,
            suspicionScore = suspicionScore,
            checks = checks,
            suspiciousCount = suspiciousCount
        )
    }

    /**
     * Verifica las propiedades de Build del sistema
     */
    private fun checkBuildProperties(): EmulatorCheck {
        Log.d(TAG, "Verificando propiedades de Build...")

        // Each rule below that matches adds one string, and any single match is enough to mark the
        // whole check as suspicious.
        val suspiciousIndicators = mutableListOf<String>()

        // Verificar FINGERPRINT
        if (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.FINGERPRINT.contains("test-keys")) {
            suspiciousIndicators.add("FINGERPRINT sospechoso: ${Build.FINGERPRINT}")
        }

        // Verificar MODEL
        if (Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86")) {
            suspiciousIndicators.add("MODEL de emulador: ${Build.MODEL}")
        }

        // Verificar MANUFACTURER
        if (Build.MANUFACTURER.contains("Genymotion") ||
            Build.MANUFACTURER.equals("unknown", ignoreCase = true)) {
            // Only the "unknown" comparison ignores case, so "Unknown" matches it; the Genymotion
            // test is case-sensitive.
            suspiciousIndicators.add("MANUFACTURER sospechoso: ${Build.MANUFACTURER}")
        }

        // Verificar BRAND y DEVICE
        if (Build.BRAND.startsWith("generic") &&
            Build.DEVICE.startsWith("generic")) {
            // Both BRAND and DEVICE must start with "generic"; a generic brand on its own does not
            // add this indicator.
            suspiciousIndicators.add("BRAND/DEVICE genéricos")
        }

        // Verificar PRODUCT
        if (Build.PRODUCT.contains("sdk") ||
            Build.PRODUCT.contains("google_sdk") ||
            Build.PRODUCT.contains("sdk_x86")) {
            suspiciousIndicators.add("PRODUCT de SDK: ${Build.PRODUCT}")
        }

        // Verificar HARDWARE
        if (Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("vbox")) {
            // Only substrings are compared, so any HARDWARE value containing one of these words
            // matches.
            suspiciousIndicators.add("HARDWARE virtual: ${Build.HARDWARE}")
        }

        // Build values are read directly with no try block, unlike the file and network checks.
        val isSuspicious = suspiciousIndicators.isNotEmpty()
        Log.d(TAG, "Build check - Sospechoso: $isSuspicious, Indicadores: ${suspiciousIndicators.size}")

        return EmulatorCheck(
            name = "Build Properties",
            isSuspicious = isSuspicious,
            details = suspiciousIndicators,
            description = "Verificación de propiedades del sistema Android"
        )
    }

    /**
     * Busca archivos específicos que indican emulación
     */
    private fun checkSystemFiles(): EmulatorCheck {
        Log.d(TAG, "Verificando archivos del sistema...")

        // These paths are only tested for existence; their contents are never read.
        val emulatorFiles = listOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
        )

        val foundFiles = mutableListOf<String>()

        for (filePath in emulatorFiles) {
            // Each path has its own try block, so an exception on one path is swallowed and the
            // remaining paths are still tested.
            try {
                val file = File(filePath)
                if (file.exists()) {
                    foundFiles.add(filePath)
                    Log.d(TAG, "Archivo de emulador encontrado: $filePath")
                }
            } catch (e: Exception) {
                // Ignorar errores de acceso a archivos
            }
        }

        // For this check the indicators are the matching paths themselves rather than descriptive
        // messages.
        val isSuspicious = foundFiles.isNotEmpty()
        return EmulatorCheck(
            name = "System Files",
            isSuspicious = isSuspicious,
            details = foundFiles,
            description = "Verificación de archivos específicos de emuladores"
        )
    }

    /**
     * Verifica propiedades del hardware
     */
    private fun checkHardwareProperties(): EmulatorCheck {
        Log.d(TAG, "Verificando propiedades de hardware...")

        val suspiciousIndicators = mutableListOf<String>()

        // Buscar CPU virtual en /proc/cpuinfo
        try {
            // Reads the whole file into memory. If the read fails, the warning is logged and this
            // sub-check simply adds nothing.
            val cpuInfo = File("/proc/cpuinfo").readText()
            if (cpuInfo.contains("goldfish") ||
                cpuInfo.contains("vbox") ||
                cpuInfo.contains("qemu")) {
                suspiciousIndicators.add("CPU virtual detectado")
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo leer /proc/cpuinfo: ${e.message}")
        }

        // Verificar características específicas de ARCH
        if (Build.SUPPORTED_ABIS.size == 1 &&
            Build.SUPPORTED_ABIS[0].contains("x86")) {
            // Flags only when exactly one ABI is listed and it contains "x86". This also matches
            // "x86_64": ["x86_64"] flags, while ["x86_64", "arm64-v8a"] does not.
            suspiciousIndicators.add("Solo arquitectura x86 soportada")
        }

        val isSuspicious = suspiciousIndicators.isNotEmpty()
        return EmulatorCheck(
            name = "Hardware Properties",
            isSuspicious = isSuspicious,
            details = suspiciousIndicators,
            description = "Verificación de características de hardware"
        )
    }

    /**
     * Verifica interfaces de red específicas de emuladores
     */
    private fun checkNetworkInterfaces(): EmulatorCheck {
        Log.d(TAG, "Verificando interfaces de red...")

        val suspiciousIndicators = mutableListOf<String>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // The name is lowercased so that the vboxnet and vmnet matches below ignore case.
                // Because "eth0" is matched with contains, a name such as "veth0" also qualifies.
                val interfaceName = networkInterface.name.lowercase()

                // Buscar interfaces típicas de emuladores
                if (interfaceName.contains("eth0") &&
                    networkInterface.hardwareAddress != null) {
                    val macAddress = networkInterface.hardwareAddress
                    // Prefijo MAC típico de VirtualBox (08:00:27)
                    if (macAddress.size >= 3 &&
                        (macAddress[0] == 0x08.toByte() &&
                                macAddress[1] == 0x00.toByte() &&
                                macAddress[2] == 0x27.toByte())) {
                        // The bytes are compared one by one against 08:00:27, and the size test
                        // before them keeps the indexing in bounds.
                        suspiciousIndicators.add("MAC address de VirtualBox detectado")
                    }
                }

                // Buscar interfaces de virtualización
                if (interfaceName.contains("vboxnet") ||
                    interfaceName.contains("vmnet")) {
                    // Each matching interface adds its own indicator, but together they still
                    // count as a single flagged check.
                    suspiciousIndicators.add("Interface de virtualización: $interfaceName")
                }
            }
        } catch (e: Exception) {
            // An exception stops the whole loop, but any indicators collected before it are kept
            // and still count.
            Log.w(TAG, "Error verificando interfaces de red: ${e.message}")
        }

        val isSuspicious = suspiciousIndicators.isNotEmpty()
        return EmulatorCheck(
            name = "Network Interfaces",
            isSuspicious = isSuspicious,
            details = suspiciousIndicators,
            description = "Verificación de interfaces de red virtuales"
        )
    }

    /**
     * Verifica indicadores de rendimiento típicos
     */
    private fun checkPerformanceIndicators(): EmulatorCheck {
        Log.d(TAG, "Verificando indicadores de rendimiento...")

        val suspiciousIndicators = mutableListOf<String>()

        // Verificar memoria disponible
        val runtime = Runtime.getRuntime()
        // These figures describe this process's Java heap, not the device's physical RAM;
        // totalMemory is the heap size currently reserved.
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()

        // Memoria muy baja puede indicar emulador. This is the device's RAM: the heap above is
        // below 512 MB on almost every real phone.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val deviceMemory = memoryInfo.totalMem
        if (deviceMemory < 512 * 1024 * 1024) { // Menos de 512MB
            // The threshold is 536870912 bytes and fits in Int arithmetic. The message shows whole
            // MiB, so 268435456 bytes prints as "256MB".
            suspiciousIndicators.add("Memoria total muy baja: ${deviceMemory / (1024 * 1024)}MB")
        }

        // Verificar ratio de memoria libre/total
        val freeRatio = freeMemory.toFloat() / totalMemory.toFloat()
        // For example, 97 MiB free out of 100 MiB total gives a ratio of 0.97, which exceeds 0.95
        // and adds an indicator.
        if (freeRatio > 0.95f) { // 95% de memoria libre es sospechoso
            suspiciousIndicators.add("Demasiada memoria libre: ${(freeRatio * 100).toInt()}%")
        }

        // Verificar número de procesadores
        val cores = runtime.availableProcessors()
        // availableProcessors reports the processors available to the JVM, which can be fewer than
        // the device has.
        if (cores == 1) {
            suspiciousIndicators.add("Solo 1 procesador disponible")
        }

        val isSuspicious = suspiciousIndicators.isNotEmpty()
        return EmulatorCheck(
            name = "Performance Indicators",
            isSuspicious = isSuspicious,
            details = suspiciousIndicators,
            description = "Verificación de indicadores de rendimiento del sistema"
        )
    }
}
