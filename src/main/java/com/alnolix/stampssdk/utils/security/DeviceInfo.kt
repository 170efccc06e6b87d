/*
 * Value snapshot of device build identifiers, Android version, API level and supported ABIs, plus
 * a numeric timestamp.
 */
package com.alnolix.stampssdk.utils.security

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val product: String,
    val brand: String,
    val device: String,
    val hardware: String,
    val fingerprint: String,
    val androidVersion: String,
    val apiLevel: Int,
    val supportedAbis: List<String>,
    val timestamp: Long
)
