/*
 * Checks detected document corners, given as image-pixel Points, before a stamp is accepted, and
 * drives the flash and camera switching of the scanning screen. One check judges the bounding box
 * by size, centering and aspect ratio per StampsType, and the corner angles by rectangularity; it
 * returns a confidence score. Two more checks compare each corner with guideline quadrants and
 * each bounding-box edge with the guideline edges, both derived from getGuidelinePercentages.
 * Accepted corners can be warped into an upright rectangle. The flash and camera controls share
 * the camera reference, the isFlashOn flag and the process-wide Constants.CAMERA_FACING value.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.util.Log
import androidx.camera.core.Camera
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.StampsType
import dagger.hilt.android.AndroidEntryPoint
import kotlin.ranges.coerceIn

/**
 * Hilt entry point, so injected dependencies are available to this activity and to BaseActivity.
 */
@AndroidEntryPoint
class ScanStampsActivity : BaseActivity() {

    /**
     * Set during activity setup; updateFlashIcon reads it, so calling that before initialisation
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityScanStampsBinding

    /**
     * Stays null until a camera is bound; while it is null, toggleFlash changes nothing, not even
     * isFlashOn.
     */
    private var camera: Camera? = null
    /**
     * Tracks the torch state last requested from the camera, not a state confirmed by the
     * hardware; updateFlashIcon picks the icon from it.
     */
    private var isFlashOn: Boolean = false

    /**
     * Applies perspective correction to straighten the document.
     * This transforms the detected trapezoid/quadrilateral into a perfect rectangle.
     */
    private fun perspectiveCorrection(bitmap: Bitmap, corners: List<Point>): Bitmap {
        // The whole body runs inside try, so any failure returns the input bitmap unchanged. This
        // covers fewer than four corners, which throws on the index access, and a zero width or
        // height, which Bitmap.createBitmap rejects.
        try {
            Log.d("ScanStampsActivity", "=== PERSPECTIVE CORRECTION ===")
            Log.d("ScanStampsActivity", "Original corners: $corners")

            // Sort corners to standard order: [topLeft, topRight, bottomRight, bottomLeft]
            val sortedCorners = sortCorners(corners)
            Log.d("ScanStampsActivity", "Sorted corners: $sortedCorners")

            // Calculate the dimensions of the corrected document
            val topWidth = distance(sortedCorners[0], sortedCorners[1])
            // The bottom width runs from bottom-left (index 3) to bottom-right (index 2), which
            // follows the sorted order top-left, top-right, bottom-right, bottom-left.
            val bottomWidth = distance(sortedCorners[3], sortedCorners[2])
            val leftHeight = distance(sortedCorners[0], sortedCorners[3])
            val rightHeight = distance(sortedCorners[1], sortedCorners[2])

            // Use the maximum dimensions to ensure we don't lose information
            val finalWidth = kotlin.math.max(topWidth, bottomWidth).toInt()
            // Taking the longer opposite side keeps the output from shrinking either axis; top 400
            // px and bottom 380 px give a width of 400, and Double.toInt truncates any fraction.
            val finalHeight = kotlin.math.max(leftHeight, rightHeight).toInt()

            Log.d("ScanStampsActivity", "Final document size: ${finalWidth}x${finalHeight}")

            // Define source points (detected corners)
            val srcPoints = floatArrayOf(
                sortedCorners[0].x.toFloat(), sortedCorners[0].y.toFloat(), // top-left
                sortedCorners[1].x.toFloat(), sortedCorners[1].y.toFloat(), // top-right
                sortedCorners[2].x.toFloat(), sortedCorners[2].y.toFloat(), // bottom-right
                sortedCorners[3].x.toFloat(), sortedCorners[3].y.toFloat()  // bottom-left
            )

            // Define destination points (perfect rectangle)
            val dstPoints = floatArrayOf(
                0f, 0f,                           // top-left
                finalWidth.toFloat(), 0f,         // top-right
                finalWidth.toFloat(), finalHeight.toFloat(), // bottom-right
                0f, finalHeight.toFloat()         // bottom-left
            )

            // Calculate perspective transformation matrix
            val matrix = Matrix()
            // With four point pairs setPolyToPoly builds a full perspective transform, which maps
            // each detected corner onto the matching corner of the output rectangle; the source
            // and destination arrays must list corners in the same order.
            val success = matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4)

            if (!success) {
                Log.w("ScanStampsActivity", "Failed to create perspective transformation matrix")
                // The caller cannot tell this fallback from a corrected image except by its size.
                return bitmap // Return original if transformation fails
            }

            // Apply the transformation
            val correctedBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(correctedBitmap)
            // Drawing the whole source through the matrix leaves only the quadrilateral inside the
            // new bitmap; everything outside it falls off the canvas and is clipped.
            canvas.drawBitmap(bitmap, matrix, null)

            Log.d("ScanStampsActivity", "Perspective correction completed")
            Log.d("ScanStampsActivity", "=== END PERSPECTIVE CORRECTION ===")

            return correctedBitmap

        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "Error in perspective correction: ${e.message}", e)
            return bitmap // Return original if correction fails
        }
    }

    /**
     * Validation of document geometry to determine if it can be cropped correctly.
     * Validates: size, position, aspect ratio and rectangularity.
     */
    private fun validateDocumentGeometry(
        corners: List<Point>, 
        imageWidth: Int, 
        imageHeight: Int,
        stampsType: StampsType
    ): GeometryValidationResult {
        // Errors end up in the catch below as an invalid result. An empty corner list is one
        // example, because minOf throws on it. The checks run in order and the first failing one
        // returns its message.
        try {
            // 1. COMPUTE DOCUMENT BOUNDING BOX
            val docMinX = corners.minOf { it.x }
            val docMinY = corners.minOf { it.y }
            val docMaxX = corners.maxOf { it.x }
            val docMaxY = corners.maxOf { it.y }
            
            val docWidth = docMaxX - docMinX
            val docHeight = docMaxY - docMinY
            // Integer division, so centres are rounded down to whole pixels.
            val docCenterX = (docMinX + docMaxX) / 2
            val docCenterY = (docMinY + docMaxY) / 2
            
            val imageCenterX = imageWidth / 2
            val imageCenterY = imageHeight / 2
            
            // 2. BASIC CONDITION VALIDATION
            val MIN_DOC_SIZE = 100  // Minimum size in pixels
            val MAX_SIZE_RATIO_X = 0.95f  // Maximum 95% of frame width
            val MAX_SIZE_RATIO_Y = 0.95f  // Maximum 95% of frame height
            
            // Check if document is too small
            if (docWidth < MIN_DOC_SIZE || docHeight < MIN_DOC_SIZE) {
                // Both sides must reach 100 px; a 90x300 box fails on its width alone.
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Document too small: ${docWidth}x${docHeight}"
                )
            }
            
            // Check if document is too large (would be cropped)
            if (docWidth > imageWidth * MAX_SIZE_RATIO_X || docHeight > imageHeight * MAX_SIZE_RATIO_Y) {
                // In a 1000x800 image the box may be at most 950 px wide and 760 px tall.
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Document too large: ${docWidth}x${docHeight}"
                )
            }
            
            // 3. POSITION AND ALIGNMENT VALIDATION
            val CENTER_TOLERANCE = 0.4f  // 40% of the smaller image side
            // For a 1080x1920 frame the limit is 1080 × 0.4 = 432 px, and it applies separately to
            // the horizontal and vertical offsets of the box centre.
            val maxDistance = kotlin.math.min(imageWidth, imageHeight) * CENTER_TOLERANCE
            
            val centerDeviationX = kotlin.math.abs(docCenterX - imageCenterX)
            val centerDeviationY = kotlin.math.abs(docCenterY - imageCenterY)
            
            // Check if document is centered within tolerance
            if (centerDeviationX > maxDistance || centerDeviationY > maxDistance) {
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Document not centered: distance ($centerDeviationX, $centerDeviationY)"
                )
            }
            
            // 4. ASPECT RATIO VALIDATION (according to document type)
            val aspectRatio = docWidth.toFloat() / docHeight.toFloat()
            // Each type accepts an open range of width/height ratios. A 500x320 box gives 1.5625,
            // which passes for INE_IFE and UNKNOWN but fails for PASSPORT, whose range stops below
            // 1.2.
            val isValidAspectRatio = when (stampsType) {
                StampsType.INE_IFE -> {
                    aspectRatio > 1.0f && aspectRatio < 2.5f
                }
                StampsType.PASSPORT -> {
                    aspectRatio > 0.6f && aspectRatio < 1.2f
                }
                StampsType.UNKNOWN -> {
                    aspectRatio > 0.5f && aspectRatio < 3.0f
                }
            }
            
            if (!isValidAspectRatio) {
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Invalid aspect ratio for ${stampsType}: $aspectRatio"
                )
            }
            
            // 5. RECTANGULARITY VALIDATION (basic check)
            if (corners.size >= 4) {
                // Uses the sorted corner order, so each angle is measured at the middle corner
                // between its two neighbours around the quadrilateral.
                val sortedCorners = sortCorners(corners)
                val angles = listOf(
                    calculateAngle(sortedCorners[0], sortedCorners[1], sortedCorners[2]),
                    calculateAngle(sortedCorners[1], sortedCorners[2], sortedCorners[3]),
                    calculateAngle(sortedCorners[2], sortedCorners[3], sortedCorners[0]),
                    calculateAngle(sortedCorners[3], sortedCorners[0], sortedCorners[1])
                )
                
                // Only the mean of the four angles is tested; an average of 125° is 35° off 90 and
                // is rejected.
                val avgAngle = angles.sum() / 4
                val ANGLE_TOLERANCE = 30.0  // Degrees tolerance
                
                if (kotlin.math.abs(avgAngle - 90.0) > ANGLE_TOLERANCE) {
                    return GeometryValidationResult(
                        isValid = false,
                        errorMessage = "Document not rectangular: average angle ${avgAngle}°"
                    )
                }
            }
            
            // 6. CALCULATE CONFIDENCE SCORE
            val sizeScore = kotlin.math.min(docWidth / (imageWidth * 0.6f), 1.0f)  // Better score for reasonable size
            // Subtracts the combined offset as a share of width plus height; offsets of 50 and 30
            // in a 1000x1000 image give 1 − 80/2000 = 0.96.
            val centerScore = 1f - ((centerDeviationX + centerDeviationY).toFloat() / (imageWidth + imageHeight).toFloat())
            val aspectScore = when (stampsType) {
                StampsType.INE_IFE -> if (aspectRatio in 1.4f..1.8f) 1.0f else 0.7f
                StampsType.PASSPORT -> if (aspectRatio in 0.7f..0.9f) 1.0f else 0.7f
                else -> 0.8f
            }
            
            // Plain mean of the three scores; 0.8, 0.96 and 1.0 give 0.92. The result is only
            // computed for valid geometry.
            val confidence = (sizeScore + centerScore + aspectScore) / 3.0f
            
            return GeometryValidationResult(
                isValid = true,
                errorMessage = "Valid geometry",
                confidence = confidence
            )
            
        } catch (e: Exception) {
            return GeometryValidationResult(
                isValid = false,
                errorMessage = "Validation error: ${e.message}"
            )
        }
    }
    
    /**
     * Calculate angle between three points (for rectangularity check).
     */
    private fun calculateAngle(p1: Point, p2: Point, p3: Point): Double {
        // The angle is measured at p2, between the vectors p2→p1 and p2→p3; the coordinates stay
        // Int until the square roots.
        val v1x = p1.x - p2.x
        val v1y = p1.y - p2.y
        val v2x = p3.x - p2.x
        val v2y = p3.y - p2.y
        
        val dot = v1x * v2x + v1y * v2y
        // Despite its name this is the product of the two vector lengths, the denominator of the
        // cosine.
        val det = kotlin.math.sqrt((v1x * v1x + v1y * v1y).toDouble()) * kotlin.math.sqrt((v2x * v2x + v2y * v2y).toDouble())
        
        // A zero-length vector (p2 equal to a neighbour) has no angle and counts as a right angle.
        if (det == 0.0) return 90.0  // Avoid division by zero
        
        // Rounding can push the ratio just past ±1, where acos would return NaN. For p1 (0,10), p2
        // (0,0) and p3 (10,0), dot is 0 and the result is 90°.
        val angle = kotlin.math.acos((dot / det).coerceIn(-1.0, 1.0))
        return Math.toDegrees(angle)
    }

    /**
     * Check each corner individually against its corresponding guideline quadrant.
     * This is more precise than just checking the bounding box.
     */
    private fun validateIndividualCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int): CornerValidationResult {
        // Fewer than four corners gives the default CornerValidationResult and logs nothing.
        if (corners.size < 4) {
            return CornerValidationResult()
        }

        // The guideline values are multiplied by the image size, so they act as fractions of it.
        val percentages = getGuidelinePercentages()
        
        // Calculate pixel boundaries based on guidelines
        val leftBoundary = imageWidth * percentages.left
        val rightBoundary = imageWidth * percentages.right
        val topBoundary = imageHeight * percentages.top
        val bottomBoundary = imageHeight * percentages.bottom
        
        // Calculate center point for quadrant division
        val centerX = imageWidth * 0.5f
        // Splits the quadrants at mid-width and halfway between the top and bottom guidelines.
        // With a height of 1000, top 0.3 and bottom 0.7, the split is at y = 500 and the top bound
        // at 300.
        val centerY = imageHeight * ((percentages.top + percentages.bottom) / 2)
        
        Log.d("ScanStampsActivity", "=== INDIVIDUAL CORNER VALIDATION ===")
        Log.d("ScanStampsActivity", "Image size: ${imageWidth}x${imageHeight}")
        Log.d("ScanStampsActivity", "Guidelines boundaries: left=$leftBoundary, right=$rightBoundary, top=$topBoundary, bottom=$bottomBoundary")
        Log.d("ScanStampsActivity", "Center point: $centerX, $centerY")
        
        // Sort corners to get proper organization
        val sortedCorners = sortCorners(corners)
        
        // Check top-left corner (should be in top-left quadrant)
        val topLeftValid = sortedCorners[0].let { corner ->
            val valid = corner.x >= leftBoundary && corner.x <= centerX && 
                       corner.y >= topBoundary && corner.y <= centerY
            // Bounds are inclusive, so a corner lying exactly on a centre line satisfies both
            // quadrants that meet there.
            Log.d("ScanStampsActivity", "Top-left corner $corner: valid=$valid")
            valid
        }
        
        // Check top-right corner (should be in top-right quadrant)
        val topRightValid = sortedCorners[1].let { corner ->
            val valid = corner.x >= centerX && corner.x <= rightBoundary && 
                       corner.y >= topBoundary && corner.y <= centerY
            Log.d("ScanStampsActivity", "Top-right corner $corner: valid=$valid")
            valid
        }
        
        // Check bottom-right corner (should be in bottom-right quadrant)
        val bottomRightValid = sortedCorners[2].let { corner ->
            val valid = corner.x >= centerX && corner.x <= rightBoundary && 
                       corner.y >= centerY && corner.y <= bottomBoundary
            Log.d("ScanStampsActivity", "Bottom-right corner $corner: valid=$valid")
            valid
        }
        
        // Check bottom-left corner (should be in bottom-left quadrant)
        val bottomLeftValid = sortedCorners[3].let { corner ->
            val valid = corner.x >= leftBoundary && corner.x <= centerX && 
                       corner.y >= centerY && corner.y <= bottomBoundary
            Log.d("ScanStampsActivity", "Bottom-left corner $corner: valid=$valid")
            valid
        }
        
        // Arguments are passed as top-left, top-right, bottom-left, bottom-right, so the bottom
        // pair appears in the opposite order to sortedCorners indices 2 and 3.
        val result = CornerValidationResult(topLeftValid, topRightValid, bottomLeftValid, bottomRightValid)
        Log.d("ScanStampsActivity", "Corner validation result: $result")
        Log.d("ScanStampsActivity", "Valid corners: ${result.validCornerCount}/4")
        Log.d("ScanStampsActivity", "All corners valid: ${result.allCornersValid}")
        Log.d("ScanStampsActivity", "=== END INDIVIDUAL CORNER VALIDATION ===")
        
        return result
    }

    /**
     * Check if the document is properly aligned with the guidelines.
     * This validates that the document bounding box edges lie near the guideline edges.
     */
    private fun isDocumentInGuidelines(corners: List<Point>, imageWidth: Int, imageHeight: Int): Boolean {
        // Unlike the other checks this has no try and no size guard, so an empty corner list
        // throws from minOf to the caller.
        val percentages = getGuidelinePercentages()
        
        // Calculate pixel positions based on percentages
        val leftPixel = imageWidth * percentages.left
        val rightPixel = imageWidth * percentages.right
        val topPixel = imageHeight * percentages.top
        val bottomPixel = imageHeight * percentages.bottom
        
        Log.d("ScanStampsActivity", "=== GUIDELINES VALIDATION ===")
        Log.d("ScanStampsActivity", "Image size: ${imageWidth}x${imageHeight}")
        Log.d("ScanStampsActivity", "Guidelines boundaries: left=$leftPixel, right=$rightPixel, top=$topPixel, bottom=$bottomPixel")
        Log.d("ScanStampsActivity", "Document corners: $corners")
        
        // Get the bounding box of the document corners
        val minX = corners.minOf { it.x }
        val maxX = corners.maxOf { it.x }
        val minY = corners.minOf { it.y }
        val maxY = corners.maxOf { it.y }
        
        // Define tolerance for alignment (how far each document edge may be from the guideline edge)
        val toleranceInner = 300f // pixels inside the guidelines that are acceptable
        // Edges may sit up to 300 px inside a guideline but only 150 px outside it. With a left
        // guideline at 100, minX is accepted from −50 to 400.
        val toleranceOuter = 150f // pixels outside the guidelines that are acceptable
        
        Log.d("ScanStampsActivity", "Document bounds: minX=$minX, maxX=$maxX, minY=$minY, maxY=$maxY")
        Log.d("ScanStampsActivity", "Mask boundaries: left=$leftPixel, right=$rightPixel, top=$topPixel, bottom=$bottomPixel")
        Log.d("ScanStampsActivity", "Inner margin: ${toleranceInner}px (allows document inside)")
        Log.d("ScanStampsActivity", "Outer margin: ${toleranceOuter}px (allows document outside)")
        
        // Check if each document edge lies near the matching guideline edge
        val isLeftAligned = minX >= leftPixel - toleranceOuter && minX <= leftPixel + toleranceInner
        // The right and bottom checks mirror the left and top ones: inward means smaller x or y,
        // so the 300 px margin is subtracted and the 150 px margin added.
        val isRightAligned = maxX <= rightPixel + toleranceOuter && maxX >= rightPixel - toleranceInner
        val isTopAligned = minY >= topPixel - toleranceOuter && minY <= topPixel + toleranceInner
        val isBottomAligned = maxY <= bottomPixel + toleranceOuter && maxY >= bottomPixel - toleranceInner
        
        // Document should not be too small
        val documentWidth = maxX - minX
        val documentHeight = maxY - minY
        val expectedWidth = rightPixel - leftPixel
        val expectedHeight = bottomPixel - topPixel
        
        // The box area is divided by the guideline area. A 200x100 box inside a 600x400 guideline
        // gives 20000/240000 ≈ 0.083, which clears the 0.05 minimum.
        val docAreaRatio = documentWidth * documentHeight / (expectedWidth * expectedHeight)
        
        // Document area should be at least 5% of the guideline area
        val minSizeRatio = 0.05f
        
        Log.d("ScanStampsActivity", "Alignment check: left=$isLeftAligned, right=$isRightAligned, top=$isTopAligned, bottom=$isBottomAligned")
        Log.d("ScanStampsActivity", "Document area ratio: $docAreaRatio (min required: $minSizeRatio), hasMinSize=${docAreaRatio >= minSizeRatio}")
        
        // All four edges must be aligned; a box that fits three guidelines but falls short on the
        // fourth is rejected.
        val basicAlignment = isLeftAligned && isRightAligned && isTopAligned && isBottomAligned
        val sizeValid = docAreaRatio >= minSizeRatio
        
        val finalResult = basicAlignment && sizeValid
        
        Log.d("ScanStampsActivity", "Alignment result: leftAligned=$isLeftAligned, rightAligned=$isRightAligned, topAligned=$isTopAligned, bottomAligned=$isBottomAligned, hasMinSize=$sizeValid, Final result: $finalResult")
        Log.d("ScanStampsActivity", "=== END GUIDELINES VALIDATION ===")
        
        return finalResult
    }

    /**
     * Toggles the camera flash (only for rear camera).
     * Front camera doesn't have flash, so this method is ignored.
     */
    private fun toggleFlash() {
        // Only toggle flash for rear camera
        if (Constants.CAMERA_FACING == CameraFacing.FRONT) {
            // The facing is read from the shared Constants value, so after switchCamera selects
            // the front camera every toggle is ignored.
            Log.d("ScanStampsActivity", "Flash toggle ignored - front camera doesn't support flash")
            return
        }

        // The flag is flipped before the torch call and the icon follows it straight away, without
        // waiting for the returned future to finish.
        camera?.let { camera ->
            isFlashOn = !isFlashOn
            camera.cameraControl.enableTorch(isFlashOn)
            updateFlashIcon()
            Log.d("ScanStampsActivity", "Flash toggled: ${if (isFlashOn) "ON" else "OFF"}")
        }
    }

    /**
     * Updates the flash icon based on current flash state.
     */
    private fun updateFlashIcon() {
        // Chooses between the filled and outlined flash icons; isFlashOn must already hold the new
        // state, as toggleFlash ensures.
        val iconRes = if (isFlashOn) {
            R.drawable.baseline_flash_on_24 // Flash ON icon
        } else {
            R.drawable.outline_flash_off_24 // Flash OFF icon
        }
        binding.btnFlash.setImageResource(iconRes)
    }

    /**
     * Switches between front and back camera.
     */
    private fun switchCamera() {
        // Toggle camera facing
        Constants.CAMERA_FACING = when (Constants.CAMERA_FACING) {
            // Flips the process-wide facing value, which toggleFlash also reads; the two-branch
            // when covers both CameraFacing values.
            CameraFacing.BACK -> CameraFacing.FRONT
            CameraFacing.FRONT -> CameraFacing.BACK
        }

        Log.d("ScanStampsActivity", "Switching camera to: ${Constants.CAMERA_FACING}")

        // Handle flash visibility based on new camera type
        handleFlashForCameraType()

        // Refresh configuration panel to reflect changes
        if (Constants.SHOW_CONFIG_PANEL) {
            // The panel is refreshed only when the shared SHOW_CONFIG_PANEL flag is set.
            updateConfigPanelContent()
        }

        // Rebind camera with new facing direction
        bindCameraUseCases()
    }
}
