/*
 * Holds SDK-wide settings in a companion object, read as Constants.NAME from anywhere. The var
 * entries are mutable global state: any caller can change a flag or threshold at runtime, every
 * later reader in the process sees the new value, and nothing here synchronizes those writes. The
 * const val entries are compile-time constants inlined into the code that uses them, so changing
 * one means rebuilding that code. The Constants class itself carries no instance state.
 */
package com.alnolix.stampssdk.utils

class Constants {

    companion object {
        // Production mode
        const val PRODUCTION_URL = "https://services.api.vendor.example/"

        // QA mode
        const val QA_URL = "https://api.qa.vendor.example/"

        // Sandbox mode
        const val SANDBOX_URL = "https://sandbox.api.vendor.example/"

        // Dev mode
        const val DEV_URL = "https://api.dev.vendor.example/"

        /**
         * This starts false, like the other SHOW_ toggles in this object.
         */
        var SHOW_PREVIEW = false

        var FD_FORMAT_VIDEO = "video/*"
        var IS_ENABLE_MODEL_STAMPS = true

        // Configurable parameters for document scanning
        var ALIGNMENT_TOLERANCE = 80
        var MASK_SIZE = 60
        var CROP_MARGIN = 150
        var CAPTURE_DELAY = 1500
        /**
         * This defaults to the rear lens; set it to CameraFacing.FRONT to switch.
         */
        var CAMERA_FACING = CameraFacing.BACK
        var SHOW_CONFIG_PANEL = false

        var SHOW_DEBUG_MODE = false

        var AUTO_STAMPS_CLASSIFICATION = false

        // Toggle for INE side classification (front/back)
        var ENABLE_INE_SIDE_CLASSIFICATION = false

        // Diagnostic overlay for capture pipeline
        var SHOW_CAPTURE_DIAGNOSTICS = false

        var SHOW_IMAGE_SIZE = false

        // ═══════════════════════════════════════════════════════════
        // Real-time Validation Feature Flags
        // ═══════════════════════════════════════════════════════════

        // Toggle backend validation service (disabled by default)
        var ENABLE_VALIDATION_SERVICE = false

        // ═══════════════════════════════════════════════════════════
        // Local Image Quality Validation Thresholds
        // ═══════════════════════════════════════════════════════════

        // Minimum percentage of the preview useful area
        var MIN_DOCUMENT_AREA_RATIO = 0.08f

        // Minimum real contour size
        var MIN_DOCUMENT_WIDTH = 180
        /**
         * Together with MIN_DOCUMENT_WIDTH, this sets a minimum contour of 180 by 250, taller than
         * it is wide.
         */
        var MIN_DOCUMENT_HEIGHT = 250

        // Threshold for overexposed pixels (glare/reflections)
        var MAX_BRIGHTNESS_THRESHOLD = 220

        // Maximum ratio of overexposed pixels before warning
        var OVEREXPOSED_PIXEL_RATIO = 0.15f

        // Minimum contrast before warning
        var MIN_CONTRAST_THRESHOLD = 20.0

        // Sharpness below this = image is blurry
        var MIN_SHARPNESS_THRESHOLD = 35.0

        // Minimum edge pixel density to consider a capture useful
        var MIN_EDGE_DENSITY = 0.015f

        // ═══════════════════════════════════════════════════════════
        // Security Validation Configuration
        // ═══════════════════════════════════════════════════════════

        /**
         * Enable/disable security validation (emulator/virtual camera detection)
         */
        var ENABLE_SECURITY_VALIDATION = true

        /**
         * Security level for virtual camera detection
         */
        var VIRTUAL_CAMERA_SECURITY_LEVEL = SecurityLevel.STANDARD

        /**
         * Security level for emulator detection
         */
        var EMULATOR_SECURITY_LEVEL = SecurityLevel.STANDARD

        /**
         * Debug mode for security checks
         */
        var SECURITY_DEBUG_MODE = false


        // Constants that don't change
        const val FORMAT_JPG = ".jpg"
        /**
         * The pattern uses 24-hour hours, milliseconds and only dashes as separators, so a
         * formatted time contains no colons or spaces.
         */
        const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        /**
         * The value begins with a dot, so on its own it is not a complete name.
         */
        const val PROVIDER = ".stampssdk.provider"
        const val TYPE_PROCCESS_BASE64 = "proccess_base64"
        /**
         * Each of these strings works as a lookup key, so the side that stores a value and the
         * side that reads it must use the same constant.
         */
        const val URI_FRONT_ORIGINAL = "uri_front_original"
        const val URI_FRONT_CROP = "uri_front_crop"
        const val URI_BACK_ORIGINAL = "uri_back_original"
        const val URI_BACK_CROP = "uri_back_crop"
        const val URI_FRONT_FACE_CROP = "uri_front_face_crop"
        const val EXTRA_TYPE_PROCESS = "type_process"
        const val EXTRA_ERROR_MESSAGE = "error_message"
        const val EXTRA_AGAIN = "again_process"
        const val EXTRA_SUCCESS_STAMPS = "success_stamps"
        const val EXTRA_INIT_PROCESS = "init_process"
        /**
         * The value is inlined wherever it is read, so a compiled consumer keeps the value it was
         * built with.
         */
        const val VERSION_NAME = "1.2.0-beta.1"

        //Don´t modify this values
        const val APPLICATION_ID = "com.alnolix.stampssdk"
    }
}
