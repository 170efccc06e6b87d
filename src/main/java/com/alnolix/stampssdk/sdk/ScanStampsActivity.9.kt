/*
 * Tunes camera scanning to the device and works out the on-screen scan box. Manufacturer and model
 * strings, total RAM and CPU core count sort the device into tiers. Those tiers set how many
 * stable frames are required and how often frames are processed. The scan box comes from the four
 * layout guidelines: it is rebuilt from Constants.MASK_SIZE around fixed margins, then widened by
 * Constants.ALIGNMENT_TOLERANCE. The flash button follows Constants.CAMERA_FACING and shares the
 * camera and isFlashOn fields, so binding must be set before these helpers run.
 */
package com.alnolix.stampssdk.sdk

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt entry point, so Hilt can inject dependencies into this activity.
 */
@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {

    /**
     * Public lateinit; touching it before assignment throws, and handleFlashForCameraType reads it
     * directly.
     */
    lateinit var binding: ActivityScanStampsBinding

    // Camera and flash management
    private var camera: androidx.camera.core.Camera? = null
    /**
     * Tracks the torch state so that switching to the front camera can turn the torch off before
     * disabling the button.
     */
    private var isFlashOn = false
    private var isLowEndDevice = false

    companion object {
        /**
         * Log tag shared by every diagnostic message in this class.
         */
        private const val TAG = "ScanStampsActivity"
        /**
         * The only permission allPermissionsGranted checks, so a granted CAMERA permission alone
         * makes it true.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    /**
     * Calculate required stability count based on device capabilities
     */
    private fun calculateRequiredStabilityCount(): Int {

        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()


        // Branch order matters: ZTE wins before any hardware check, and the ultra-low test (≤2.5
        // GB and ≤8 cores) comes before isLowEndDevice. A 2 GB, 8-core phone therefore gets 1
        // frame, not 2. isLowEndDevice also matches ZTE, but that branch is never reached for ZTE
        // here.
        when {
            manufacturer.contains("zte") -> {
                Log.d(TAG, "ZTE device detected - using ultra-relaxed stability (1 frame)")
                return 1
            }
            isUltraLowPerformanceDevice() -> {
                Log.d(TAG, "Ultra low-performance device detected - using ultra-relaxed stability (1 frame)")
                return 1
            }
            isLowEndDevice() -> {
                Log.d(TAG, "Low-end device detected - using relaxed stability (2 frames)")
                return 2
            }
            else -> {
                Log.d(TAG, "Standard device detected - using strict stability (3 frames)")
                return 3  // Strict stability for high-end devices
            }
        }
    }

    /**
     * Detect if this is a low-end device with specific performance issues
     */
    private fun isLowEndDevice(): Boolean {
        // All three Build strings are lowercased so the substring checks below ignore case.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val device = Build.DEVICE.lowercase()

        // Specific detection for known low-end devices

        // ZTE devices
        if (manufacturer.contains("zte")) {
            Log.d(TAG, "Detected ZTE device - using relaxed stability (2 frames)")
            return true
        }

        // Specific models known for low performance - usando device
        if (manufacturer.contains("xiaomi") && (model.contains("redmi") || model.contains("mi a") || device.contains("redmi"))) {
            Log.d(TAG, "Detected Xiaomi low-end device - using relaxed stability (2 frames)")
            return true
        }

        if (manufacturer.contains("samsung") && (model.contains("galaxy a") || model.contains("galaxy j") || model.contains("galaxy m"))) {
            Log.d(TAG, "Detected Samsung low-end device - using relaxed stability (2 frames)")
            return true
        }

        // A single-letter fragment like "y" matches any Huawei model string with that letter
        // anywhere in it.
        if (manufacturer.contains("huawei") && (model.contains("y") || model.contains("lite") || model.contains("nova lite"))) {
            Log.d(TAG, "Detected Huawei low-end device - using relaxed stability (2 frames)")
            return true
        }

        // OPPO/OnePlus usando model
        if ((manufacturer.contains("oppo") || manufacturer.contains("oneplus")) && (model.contains("a") || model.contains("nord n"))) {
            Log.d(TAG, "Detected OPPO/OnePlus low-end device - using relaxed stability (2 frames)")
            return true
        }

        // Additional detection based on performance characteristics
        if (isLowPerformanceDevice()) {
            Log.d(TAG, "Detected low-performance device - using relaxed stability (2 frames)")
            return true
        }

        // Reached only when neither a brand rule nor the RAM check matched.
        Log.d(TAG, "Standard device detected - using strict stability (3 frames)")
        return false
    }

    /**
     * Check if device has low performance based on specific metrics
     */
    private fun isLowPerformanceDevice(): Boolean {
        // Any failure while querying memory drops to the final return false, treating the device
        // as not low-end.
        try {
            // Check available RAM
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val memInfo = android.app.ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)

            // totalMem is in bytes and is divided by 1024³, so this is binary gigabytes. For
            // example, 3221225472 bytes gives exactly 3.0, which is not below the 3.0 cutoff.
            val totalMemoryGB = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)

            // Check CPU cores using Runtime
            val cpuCores = Runtime.getRuntime().availableProcessors()

            // Check device specific characteristics
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            // Devices with 2.5GB RAM or less AND 8 or less cores are likely low-end
            val isUltraLowEnd = totalMemoryGB <= 2.5 && cpuCores <= 8
            // Only total RAM decides the result. For example, 2.8 GB returns true whatever the
            // core count. isUltraLowEnd is just logged here.
            val isLowEnd = totalMemoryGB < 3.0

            android.util.Log.d(TAG, "Device performance analysis:")
            android.util.Log.d(TAG, "- Device: $deviceInfo")
            android.util.Log.d(TAG, "- RAM: ${String.format("%.1f", totalMemoryGB)}GB")
            android.util.Log.d(TAG, "- CPU cores: $cpuCores")
            android.util.Log.d(TAG, "- Ultra low-end: $isUltraLowEnd")
            android.util.Log.d(TAG, "- Low-end: $isLowEnd")

            // Returns the RAM-only verdict, not the combined RAM-and-cores one.
            return isLowEnd

        } catch (e: Exception) {
            android.util.Log.w(TAG, "Could not determine device performance: ${e.message}")
        }

        return false // Default to high-end if we can't determine
    }

    /**
     * Check if device is ultra-low performance (needs most relaxed settings)
     */
    private fun isUltraLowPerformanceDevice(): Boolean {
        try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val memInfo = android.app.ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)

            // Same binary-gigabyte conversion as isLowPerformanceDevice, so the two tests agree on
            // units.
            val totalMemoryGB = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
            val cpuCores = Runtime.getRuntime().availableProcessors()

            // Very strict thresholds for ultra-low end devices
            val isUltraLowEnd = totalMemoryGB <= 2.5 && cpuCores <= 8

            if (isUltraLowEnd) {
                val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
                android.util.Log.w(TAG, "Ultra low-end device detected: $deviceInfo")
                android.util.Log.w(TAG, "RAM: ${String.format("%.1f", totalMemoryGB)}GB, Cores: $cpuCores")
                android.util.Log.w(TAG, "Applying ultra-relaxed stability (1 frame) due to hardware limitations")
            }

            return isUltraLowEnd

        } catch (e: Exception) {
            android.util.Log.w(TAG, "Could not determine ultra performance: ${e.message}")
        }

        // Reached only if the memory query threw, so failures never select the 1-frame setting.
        return false
    }

    /**
     * Handle flash availability based on camera type
     * - Back camera: flash enabled
     * - Front camera: flash disabled (forced off)
     */
    private fun handleFlashForCameraType() {
        // Reads the global Constants.CAMERA_FACING instead of the camera's actual state, so call
        // it again whenever that constant changes.
        when (Constants.CAMERA_FACING) {
            CameraFacing.BACK -> {
                binding.btnFlash.isEnabled = true
                binding.btnFlash.alpha = 1.0f

                // Refreshes the icon from the current isFlashOn value, since the front-camera
                // branch may have replaced it with the off icon.
                updateFlashIcon()
                Log.d(TAG, "Flash button ENABLED for back camera")
            }

            CameraFacing.FRONT -> {
                // The torch is switched off before the button is disabled. Otherwise the user
                // could no longer turn it off.
                if (isFlashOn) {
                    isFlashOn = false
                    // Safe-call: if no camera is bound yet, only the flag is cleared.
                    camera?.cameraControl?.enableTorch(false)
                    Log.d(TAG, "Flash turned OFF - switching to front camera")
                }

                binding.btnFlash.isEnabled = false
                binding.btnFlash.alpha = 0.5f
                binding.btnFlash.setImageResource(R.drawable.outline_flash_off_24)
                Log.d(TAG, "Flash button DISABLED for front camera")
            }
        }
    }

    /**
     * Uses baseContext for the permission check, and is true only when every entry in
     * REQUIRED_PERMISSIONS is granted.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Detecta la capacidad del dispositivo y devuelve el intervalo óptimo de procesamiento
     */
    private fun getFrameProcessingInterval(): Int {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        // Integer division to whole megabytes; remainders are dropped before the percentage is
        // computed.
        val totalMemoryMB = memInfo.totalMem / (1024 * 1024)
        val availableMemoryMB = memInfo.availMem / (1024 * 1024)
        // Share of RAM in use. For example, 6144 MB total with 2048 MB available gives 66.7%.
        val memoryUsagePercent = ((totalMemoryMB - availableMemoryMB).toDouble() / totalMemoryMB) * 100

        // Tiers are checked top-down on both size and load. With 8192 MB at 60% usage the first
        // branch fails but the second passes, giving 3. With 6144 MB at 66.7% the result is also
        // 3. Any device with at least 2048 MB gets at most 4, whatever its load.
        return when {
            // Dispositivos de gama alta (8GB RAM o más, bajo uso de memoria)
            totalMemoryMB >= 8192 && memoryUsagePercent < 50 -> {
                Log.d(TAG, "🚀 Dispositivo de gama alta detectado - procesando cada 2 frames")
                2
            }

            // Dispositivos de gama media (4-8GB RAM)
            totalMemoryMB >= 4096 && memoryUsagePercent < 70 -> {
                Log.d(TAG, "💼 Dispositivo de gama media detectado - procesando cada 3 frames")
                3
            }

            // Dispositivos de gama media-baja (2-4GB RAM)
            totalMemoryMB >= 2048 -> {
                Log.d(TAG, "📱 Dispositivo de gama media-baja detectado - procesando cada 4 frames")
                4
            }

            // Dispositivos de gama baja (<2GB RAM)
            else -> {
                Log.w(TAG, "⚠️ Dispositivo con recursos limitados - procesando cada 5 frames")
                5
            }
        }
    }

    /**
     * Order matters: mask sizing sets the box first, and tolerance then widens it. Reversing them
     * would lose the tolerance, because the mask step rebuilds the box from fixed margins.
     */
    private fun getGuidelinePercentages(): GuidelinePercentages {
        val baseGuidelines = getBaseGuidelinePercentages()

        // Aplicar MASK_SIZE - ajusta el tamaño de las guidelines
        val guidelinesWithMaskSize = calculateGuidelinesWithMaskSize(baseGuidelines, Constants.MASK_SIZE)

        // Aplicar tolerancia de alineación  
        return calculateGuidelinesWithTolerance(guidelinesWithMaskSize, Constants.ALIGNMENT_TOLERANCE)
    }

    /**
     * Must run after the layout with these ids is inflated. A missing view or non-ConstraintLayout
     * params throws, and the catch supplies the fallback box instead.
     */
    private fun getBaseGuidelinePercentages(): GuidelinePercentages {
        return try {
            val glLeft = findViewById<Guideline>(R.id.glLeft)
            val glRight = findViewById<Guideline>(R.id.glRight) 
            val glTop = findViewById<Guideline>(R.id.glTop)
            val glBottom = findViewById<Guideline>(R.id.glBottom)
            
            // Convertir los guidePercent de las guidelines a formato normalizado [0,1]
            val leftParams = glLeft.layoutParams as ConstraintLayout.LayoutParams
            val rightParams = glRight.layoutParams as ConstraintLayout.LayoutParams
            val topParams = glTop.layoutParams as ConstraintLayout.LayoutParams
            val bottomParams = glBottom.layoutParams as ConstraintLayout.LayoutParams
            
            val guidelines = GuidelinePercentages(
                left = leftParams.guidePercent,
                right = rightParams.guidePercent,
                top = topParams.guidePercent,
                bottom = bottomParams.guidePercent
            )
            
            Log.d(TAG, "Base guidelines from XML: left=${guidelines.left}, right=${guidelines.right}, " +
                     "top=${guidelines.top}, bottom=${guidelines.bottom}")
            
            guidelines
        } catch (e: Exception) {
            // Fallback box: 10–90% across and 35–70% down.
            Log.e(TAG, "Error reading guidelines from XML, using fallback values: ${e.message}")
            // Valores de respaldo
            GuidelinePercentages(
                left = 0.10f,    // glLeft
                right = 0.9f,    // glRight
                top = 0.35f,     // glTop
                bottom = 0.7f    // glBottom
            )
        }
    }

    /**
     * Moves every edge outward by tolerance × 0.15 / 100. For example, tolerance 20 gives 0.03, so
     * the 70% mask box (0.185, 0.815, 0.325, 0.675) becomes (0.155, 0.845, 0.295, 0.705). The
     * clamps cap growth at 0.02/0.98 horizontally and 0.15/0.85 vertically.
     */
    private fun calculateGuidelinesWithTolerance(baseGuidelines: GuidelinePercentages, tolerance: Int): GuidelinePercentages {
        // Convertir tolerancia de porcentaje a factor normalizado
        val toleranceFactor = tolerance / 100f

        // Factor de ajuste basado en la tolerancia (más tolerancia = guidelines más anchas)
        val adjustmentFactor = toleranceFactor * 0.15f // Escalamos para que sea razonable

        // Aplicar la tolerancia expandiendo las guidelines
        val newLeft = (baseGuidelines.left - adjustmentFactor).coerceAtLeast(0.02f)   // No salirse por la izquierda
        val newRight = (baseGuidelines.right + adjustmentFactor).coerceAtMost(0.98f)  // No salirse por la derecha
        val newTop = (baseGuidelines.top - adjustmentFactor).coerceAtLeast(0.15f)     // No salirse por arriba
        val newBottom = (baseGuidelines.bottom + adjustmentFactor).coerceAtMost(0.85f) // No salirse por abajo

        val result = GuidelinePercentages(
            left = newLeft,
            right = newRight,
            top = newTop,
            bottom = newBottom
        )
        
        Log.d(TAG, "Tolerance applied: $tolerance -> left=${result.left}, right=${result.right}, " +
                 "top=${result.top}, bottom=${result.bottom}")
        
        return result
    }

    /**
     * Calcula las coordenadas de guidelines usando MASK_SIZE y márgenes fijos
     * MASK_SIZE define el área total como porcentaje del área máxima
     * Las guidelines se centran en esa área con márgenes fijos específicos
     */
    private fun calculateGuidelinesWithMaskSize(baseGuidelines: GuidelinePercentages, maskSize: Int): GuidelinePercentages {
        // Márgenes fijos que definen el área máxima disponible
        val marginLeft = 0.05f   // 5% de margen izquierdo
        // The maximum area spans 0.05–0.95 across and 0.25–0.75 down, so maskSize 100 reproduces
        // exactly these margins.
        val marginRight = 0.95f  // 95% para el derecho derecho
        val marginTop = 0.25f    // 25% desde arriba
        val marginBottom = 0.75f // 75% para el borde inferior

        // MASK_SIZE como factor de reducción respecto al área máxima
        // 70% significa usar el 70% del área máxima
        val sizeFactor = maskSize / 100.0f

        // Área máxima disponible entre márgenes
        val maxWidth = marginRight - marginLeft
        // maxWidth is 0.9 and maxHeight is 0.5.
        val maxHeight = marginBottom - marginTop

        // Nuevas dimensiones según MASK_SIZE
        val newWidth = maxWidth * sizeFactor
        // With maskSize 70, the box is 0.63 wide and 0.35 high.
        val newHeight = maxHeight * sizeFactor

        // Centrar en el área disponible
        val centerX = (marginLeft + marginRight) / 2f
        // Both centres are 0.5, so the box is always centred on screen; the base guideline
        // positions play no part.
        val centerY = (marginTop + marginBottom) / 2f

        // Calcular guidelines finales centradas
        val left = (centerX - newWidth / 2f).coerceAtLeast(0.02f)
        // Worked case for maskSize 70: left 0.185, right 0.815, top 0.325, bottom 0.675. The
        // clamps only act above maskSize about 107 horizontally and 140 vertically.
        val right = (centerX + newWidth / 2f).coerceAtMost(0.98f)
        val top = (centerY - newHeight / 2f).coerceAtLeast(0.15f)
        val bottom = (centerY + newHeight / 2f).coerceAtMost(0.85f)

        return GuidelinePercentages(
            left = left,
            right = right,
            top = top,
            bottom = bottom
        )
    }

    /**
     * Calcula guidelines usando CROP_MARGIN
     * 0% = área 1.5 veces más grande (guidelines más alejadas del centro)
     * 100% = guidelines sin ajuste
     * Valores > 100% = área más pequeña (guidelines más cerca del centro), hasta un factor de 0.72
     */
    private fun calculateGuidelinesWithCropMargin(baseGuidelines: GuidelinePercentages, cropMargin: Int): GuidelinePercentages {
        // Calcular dimensiones actuales de las guidelines base
        val currentWidth = baseGuidelines.right - baseGuidelines.left
        // Width and height of the incoming box; the box is later resized around its own centre.
        val currentHeight = baseGuidelines.bottom - baseGuidelines.top

        // Centro de las guidelines como referencia
        val centerX = (baseGuidelines.left + baseGuidelines.right) / 2f
        val centerY = (baseGuidelines.top + baseGuidelines.bottom) / 2f

        // Convertir CROP_MARGIN a factor de ajuste de tamaño
        // 0% = factor 1.5
        // 100% = factor 1.0 (sin ajuste)
        // 170% o más = factor 0.72
        val adjustmentFactor = when {
            // Integer maths before the float division. cropMargin 0 gives 50/100 → factor 1.5; 50
            // gives 75 → 1.25; 33 gives 66 → 1.34 after truncation.
            cropMargin < 100 -> {
                // Valores < 100: 0% = factor 1.5, 100% = sin ajuste
                val zoomFactor = (50 + (cropMargin * 50 / 100)) / 100f  // Mapeo: 0->50%, 100->100%
                (1.0f + (1.0f - zoomFactor))  // Invertir para que 0% sea el área más grande
            }
            // Exactly 100 leaves the size unchanged, apart from the clamps below.
            cropMargin == 100 -> {
                // Valor neutro: sin ajuste
                1.0f
            }
            else -> {
                // Valores > 100: reduce el área un 0.4% por punto
                val zoomOutFactor = (cropMargin - 100).coerceAtMost(70) // Máximo 70 puntos
                // Each point over 100 shrinks the box by 0.4%, capped at 70 points. So 150 gives
                // 0.8, and 170 or more gives 0.72.
                1.0f - zoomOutFactor * 0.004f
            }
        }

        // Calcular nuevas dimensiones
        val newWidth = (currentWidth * adjustmentFactor).coerceIn(0.2f, 0.9f)
        // Size limits apply before centring. The fallback box (0.8 × 0.35) at factor 1.5 becomes
        // 0.9 × 0.525 after the width clamp.
        val newHeight = (currentHeight * adjustmentFactor).coerceIn(0.15f, 0.7f)

        // Centrar en la posición original
        val left = (centerX - newWidth / 2f).coerceAtLeast(0.01f)
        val right = (centerX + newWidth / 2f).coerceAtMost(0.99f)
        val top = (centerY - newHeight / 2f).coerceAtLeast(0.05f)
        // Continuing that case: the centre is (0.5, 0.525), which gives left 0.05, right 0.95, top
        // 0.2625, bottom 0.7875. The edge clamps act only near the screen borders.
        val bottom = (centerY + newHeight / 2f).coerceAtMost(0.95f)

        Log.d(TAG, "CropMargin=$cropMargin -> adjustFactor=$adjustmentFactor -> area: ${(newWidth*100).toInt()}%x${(newHeight*100).toInt()}%")

        return GuidelinePercentages(
            left = left,
            right = right,
            top = top,
            bottom = bottom
        )
    }

}
