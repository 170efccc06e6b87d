/*
 * Drives the stamp-scanning screen: it switches a flip-card overlay on and off, crops a captured
 * image to fixed guideline fractions, and stops analysis on back press. The two crop methods
 * decode the file and pass it through orientation correction. They cut the area given by the
 * margin-adjusted guidelines, write it as a JPEG beside the source, and return a FileProvider
 * content Uri. On any exception they return a Uri for the uncropped file instead. binding and
 * stampsDetector are lateinit, so they must be assigned before any method here reads them, or an
 * UninitializedPropertyAccessException is thrown.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.StampsDetector
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

/**
 * Hilt generates the injection base for this activity, so it must run inside a Hilt-enabled
 * application.
 */
@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {
    
    /**
     * Internal rather than private, so other code in the module can reach the layout views.
     */
    internal lateinit var binding: ActivityScanStampsBinding
    /**
     * Receives setDestroyed(true) on back press so it can stop analysing frames.
     */
    private lateinit var stampsDetector: StampsDetector
    
    // Flip card animation state
    private var isFlipAnimationActive = false
    
    // Performance optimization flag for low-end devices
    private var isLowEndDevice: Boolean = false
    
    /**
     * Set to true only in onBackPressed, together with the detector's own flag.
     */
    private var isActivityDestroyed = false // Track if activity is being destroyed

    /**
     * Shows flip card animation after document detection disappears
     */
    private fun showFlipAnimation() {
        // The flag changes before any view does, so it already reads true while the overlay is
        // being set up.
        isFlipAnimationActive = true
        Log.d("ScanStampsActivity", "Flip animation started - document detection stopped")
        
        // Hide the scanning message
        binding.tvCenterMessage.visibility = View.GONE
        
        // Hide manual capture button during flip animation
        if (isLowEndDevice) {
            // The manual capture button is toggled only when isLowEndDevice is true; otherwise its
            // visibility is left alone.
            binding.fabManualCapture.visibility = View.GONE
        }
        
        // Show the flip animation
        binding.ivFlipAnimation.visibility = View.VISIBLE
        binding.tvFlipInstruction.visibility = View.VISIBLE
        
        // Add continuous flip rotation
        val flipAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_animation)
        // The animation is loaded fresh from the resource on each call and replaces any animation
        // already running on the view.
        binding.ivFlipAnimation.startAnimation(flipAnimation)
        
        // Fade in the instruction text
        binding.tvFlipInstruction.alpha = 0f
        // Alpha is reset to 0 first, so the 500 ms fade-in starts from invisible even if a
        // previous call left the text opaque.
        binding.tvFlipInstruction.animate()
            .alpha(1f)
            .setDuration(500)
            .start()
    }
    
    /**
     * Hides flip card animation (called when document detection resumes)
     */
    private fun hideFlipAnimation() {
        // Reverses showFlipAnimation step for step, so calling it when no overlay is showing just
        // re-applies the resting visibilities.
        isFlipAnimationActive = false
        Log.d("ScanStampsActivity", "Flip animation ended - document detection resumed")
        
        binding.ivFlipAnimation.visibility = View.GONE
        binding.tvFlipInstruction.visibility = View.GONE
        binding.tvCenterMessage.visibility = View.VISIBLE
        
        // Restore manual capture button visibility for low-end devices
        if (isLowEndDevice) {
            // Mirrors the hide in showFlipAnimation, under the same isLowEndDevice condition.
            binding.fabManualCapture.visibility = View.VISIBLE
        }
        
        // Stop the animation
        binding.ivFlipAnimation.clearAnimation()
    }

    /**
     * Applies cropping based on visual guidelines with EXIF orientation correction
     */
    internal fun applyCropBasedOnGuidelines(imageFile: File): Uri {
        // Guideline edges are fractions of the corrected bitmap's size, so the crop scales with
        // any resolution. Decode failure, a bad crop rectangle or an I/O error is caught below and
        // replaced by the original file's Uri.
        return try {
            Log.d("ScanStampsActivity", "=== APPLYING GUIDELINES CROP ===")
            
            // Load the image and correct EXIF orientation
            val rawBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: throw IllegalStateException("Could not decode image file")
            
            Log.d("ScanStampsActivity", "Raw image size: ${rawBitmap.width}x${rawBitmap.height}")
            
            // Correct EXIF orientation
            val originalBitmap = correctImageOrientation(rawBitmap, imageFile.absolutePath)
            Log.d("ScanStampsActivity", "Corrected image size: ${originalBitmap.width}x${originalBitmap.height}")
            
            // Clean up raw bitmap if it's different from corrected one
            if (originalBitmap != rawBitmap) {
                // Recycled only when correctImageOrientation returned a new bitmap; recycling the
                // same object here would break the crop below.
                rawBitmap.recycle()
                Log.d("ScanStampsActivity", "Applied EXIF orientation correction")
            }
            
            // Use guidelines to calculate crop coordinates
            val baseGuidelines = getGuidelinePercentages()
            // The crop uses the margin-adjusted edges, while the logs below print the base edges,
            // so the logged percentages can differ from the real crop.
            val guidelines = calculateGuidelinesWithCropMargin(baseGuidelines, Constants.CROP_MARGIN)
            
            // Calculate crop coordinates
            val cropX = (originalBitmap.width * guidelines.left).toInt()
            val cropY = (originalBitmap.height * guidelines.top).toInt()
            // Example: width 1000, left 0.1, right 0.9 gives cropX 100 and cropWidth 800; toInt
            // truncates toward zero.
            val cropWidth = (originalBitmap.width * (guidelines.right - guidelines.left)).toInt()
            val cropHeight = (originalBitmap.height * (guidelines.bottom - guidelines.top)).toInt()
            
            // Ensure coordinates are within bounds
            val finalCropX = cropX.coerceAtLeast(0)
            val finalCropY = cropY.coerceAtLeast(0)
            // Only the left/top edges are clamped at 0 and the size at the remaining space. A
            // width or height that ends up zero or negative makes createBitmap throw, and the
            // catch handles it.
            val finalCropWidth = cropWidth.coerceAtMost(originalBitmap.width - finalCropX)
            val finalCropHeight = cropHeight.coerceAtMost(originalBitmap.height - finalCropY)
            
            Log.d("ScanStampsActivity", "Guidelines crop coordinates:")
            // Reports base guideline percentages for comparison with the final pixel coordinates.
            Log.d("ScanStampsActivity", "  X: $finalCropX (${(baseGuidelines.left * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Y: $finalCropY (${(baseGuidelines.top * 100).toInt()}% of ${originalBitmap.height})")
            Log.d("ScanStampsActivity", "  Width: $finalCropWidth (${((baseGuidelines.right - baseGuidelines.left) * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Height: $finalCropHeight (${((baseGuidelines.bottom - baseGuidelines.top) * 100).toInt()}% of ${originalBitmap.height})")
            
            // Create cropped bitmap
            val croppedBitmap = Bitmap.createBitmap(originalBitmap, finalCropX, finalCropY, finalCropWidth, finalCropHeight)
            
            // Create cropped file
            val croppedFile = File(imageFile.parent, "cropped_${imageFile.name}")
            // The output goes to "cropped_" plus the source name in the same directory; an
            // existing file of that name is truncated and overwritten. use closes the stream even
            // if compress throws.
            croppedFile.outputStream().use { outputStream ->
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            }
            
            // The orientation correction has already been applied to the bitmap
            Log.d("ScanStampsActivity", "EXIF orientation correction applied - image ready for crop")
            
            Log.d("ScanStampsActivity", "Cropped image saved: ${croppedFile.absolutePath}")
            Log.d("ScanStampsActivity", "Final size: ${croppedBitmap.width}x${croppedBitmap.height}")
            Log.d("ScanStampsActivity", "=== END GUIDELINES CROP ===")
            
            // Clean up bitmaps
            originalBitmap.recycle()
            // Both bitmaps are recycled only after the JPEG is written; nothing may use them after
            // this point.
            croppedBitmap.recycle()
            
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under its configured paths, or getUriForFile throws IllegalArgumentException.
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                croppedFile
            )
        } catch (e: Exception) {
            // The fallback runs getUriForFile on the untouched source file. An exception thrown
            // inside this catch is not caught again and reaches the caller.
            Log.e("ScanStampsActivity", "⚠️ CROP FAILED - Returning original image instead", e)
            Log.e("ScanStampsActivity", "Crop failure cause: ${e.javaClass.simpleName} - ${e.message}")
            Log.e("ScanStampsActivity", "This means the crop image will be identical to the original image")
            e.printStackTrace()
            
            // Return original image as fallback (will be identical to preview)
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                imageFile
            )
        }
    }
    
    /**
     * Crops the document from the captured image - using guidelines coordinates
     */
    private fun cropDocumentFromImage(imageFile: File, corners: List<Point>, imageDimensions: Pair<Int, Int>): Uri {
        // Produces the same result as applyCropBasedOnGuidelines: corners are never read, and
        // imageDimensions only appears in a log line.
        return try {
            Log.d("ScanStampsActivity", "=== GUIDELINES CROP ===")
            Log.d("ScanStampsActivity", "Ignoring TensorFlow corners, using fixed guidelines crop")
            Log.d("ScanStampsActivity", "ImageProxy dimensions: ${imageDimensions.first}x${imageDimensions.second}")
            
            val rawBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: throw IllegalStateException("Could not decode image file")
            
            Log.d("ScanStampsActivity", "Raw image size: ${rawBitmap.width}x${rawBitmap.height}")
            
            // Correct EXIF orientation for crop to match preview
            val originalBitmap = correctImageOrientation(rawBitmap, imageFile.absolutePath)
            
            Log.d("ScanStampsActivity", "Corrected image size: ${originalBitmap.width}x${originalBitmap.height}")
            
            // Clean up raw bitmap if it's different from corrected one
            if (originalBitmap != rawBitmap) {
                rawBitmap.recycle()
                Log.d("ScanStampsActivity", "Applied EXIF orientation correction")
            }
            
            // Use guidelines to calculate crop coordinates
            val baseGuidelines = getGuidelinePercentages()
            val guidelines = calculateGuidelinesWithCropMargin(baseGuidelines, Constants.CROP_MARGIN)
            
            // Calculate crop coordinates using corrected bitmap dimensions
            val cropX = (originalBitmap.width * guidelines.left).toInt()
            val cropY = (originalBitmap.height * guidelines.top).toInt()
            val cropWidth = (originalBitmap.width * (guidelines.right - guidelines.left)).toInt()
            val cropHeight = (originalBitmap.height * (guidelines.bottom - guidelines.top)).toInt()
            
            // Ensure coordinates are within bounds
            val finalCropX = cropX.coerceAtLeast(0)
            val finalCropY = cropY.coerceAtLeast(0)
            val finalCropWidth = cropWidth.coerceAtMost(originalBitmap.width - finalCropX)
            val finalCropHeight = cropHeight.coerceAtMost(originalBitmap.height - finalCropY)
            
            Log.d("ScanStampsActivity", "Guidelines crop coordinates:")
            Log.d("ScanStampsActivity", "  X: $finalCropX (${(baseGuidelines.left * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Y: $finalCropY (${(baseGuidelines.top * 100).toInt()}% of ${originalBitmap.height})")
            Log.d("ScanStampsActivity", "  Width: $finalCropWidth (${((baseGuidelines.right - baseGuidelines.left) * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Height: $finalCropHeight (${((baseGuidelines.bottom - baseGuidelines.top) * 100).toInt()}% of ${originalBitmap.height})")
            
            // Create simple crop without perspective correction
            val croppedBitmap = Bitmap.createBitmap(originalBitmap, finalCropX, finalCropY, finalCropWidth, finalCropHeight)
            // Only an alias; no further transformation is applied, so finalBitmap and
            // croppedBitmap are the same object.
            val finalBitmap = croppedBitmap
            
            // Create output file
            val croppedFile = File(imageFile.parent, "cropped_${imageFile.name}")
            
            croppedFile.outputStream().use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            
            Log.d("ScanStampsActivity", "Cropped image saved: ${croppedFile.absolutePath}")
            Log.d("ScanStampsActivity", "Final size: ${finalBitmap.width}x${finalBitmap.height}")
            Log.d("ScanStampsActivity", "=== END GUIDELINES CROP ===")
            
            // Clean up bitmaps
            originalBitmap.recycle()
            finalBitmap.recycle()
            
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                croppedFile
            )
            
        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "⚠️ CROP FAILED - Returning original image instead", e)
            Log.e("ScanStampsActivity", "Crop failure cause: ${e.javaClass.simpleName} - ${e.message}")
            Log.e("ScanStampsActivity", "This means the crop image will be identical to the original image")
            e.printStackTrace()
            
            // Return original image as fallback (will be identical to preview)
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                imageFile
            )
        }
    }
    
    /**
     * Adds a small margin around detected document corners
     */
    private fun addMarginToCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int, marginFactor: Float): List<Point> {
        // An empty corners list makes minOf throw NoSuchElementException.
        val minX = corners.minOf { it.x }
        val minY = corners.minOf { it.y }
        val maxX = corners.maxOf { it.x }
        val maxY = corners.maxOf { it.y }
        
        val docWidth = maxX - minX
        val docHeight = maxY - minY
        
        // Example: x from 100 to 500 with marginFactor 0.05 gives docWidth 400 and marginX 20, so
        // the box spans 80 to 520 before clamping.
        val marginX = (docWidth * marginFactor).toInt()
        val marginY = (docHeight * marginFactor).toInt()
        
        // Expand the bounding box
        val expandedMinX = (minX - marginX).coerceAtLeast(0)
        val expandedMinY = (minY - marginY).coerceAtLeast(0)
        // Maximum edges are clamped to imageWidth/imageHeight themselves, not minus one. The
        // result is always an axis-aligned rectangle in top-left, top-right, bottom-right,
        // bottom-left order, whatever the input order.
        val expandedMaxX = (maxX + marginX).coerceAtMost(imageWidth)
        val expandedMaxY = (maxY + marginY).coerceAtMost(imageHeight)
        
        // Return the 4 corners of the expanded box
        return listOf(
            Point(expandedMinX, expandedMinY), // top-left
            Point(expandedMaxX, expandedMinY), // top-right  
            Point(expandedMaxX, expandedMaxY), // bottom-right
            Point(expandedMinX, expandedMaxY)  // bottom-left
        )
    }
    
    /**
     * Expands corner points slightly to ensure full document capture
     */
    private fun expandCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int): List<Point> {
        // The centre is the plain average of the corner coordinates. Every point is pushed away
        // from it by 5 percent, and the input order is kept.
        val centerX = corners.map { it.x }.average()
        val centerY = corners.map { it.y }.average()
        val expansionFactor = 1.05f // 5% expansion
        
        return corners.map { corner ->
            val deltaX = corner.x - centerX
            val deltaY = corner.y - centerY
            
            // Example: centre x 300, corner x 100 gives deltaX -200, so newX is 300 - 210 = 90.
            val newX = (centerX + deltaX * expansionFactor).toInt()
            val newY = (centerY + deltaY * expansionFactor).toInt()
            
            // Clamped to the last valid pixel, 0 to size minus one, unlike addMarginToCorners,
            // which allows the full size.
            Point(
                newX.coerceIn(0, imageWidth - 1),
                newY.coerceIn(0, imageHeight - 1)
            )
        }
    }
    
    /**
     * Handle back press with immediate stop of camera analysis
     */
    override fun onBackPressed() {
        // Set flags to immediately stop analysis
        isActivityDestroyed = true
        // Both flags are set before super runs, so analysis is told to stop before the activity
        // starts finishing.
        stampsDetector.setDestroyed(true)
        
        // Log for debugging
        android.util.Log.d("ScanStampsActivity", "Back button pressed - stopping analysis immediately")
        
        // Call super to handle normal back press behavior
        try {
            // If the default back handling throws, finish() still closes the activity.
            super.onBackPressed()
        } catch (e: Exception) {
            android.util.Log.e("ScanStampsActivity", "Error during back press: ${e.message}")
            // Force finish if normal back press fails
            finish()
        }
    }

    override fun onPause() {
        // Apart from super, this only logs; it changes no flag or detector state.
        super.onPause()
        Log.d("ScanStampsActivity", "Activity paused - stopping document analysis")
    }


}
