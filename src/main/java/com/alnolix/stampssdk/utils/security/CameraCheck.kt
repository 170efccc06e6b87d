/*
 * Holds one named camera check's outcome: a suspicion flag, detail strings and a description.
 */
package com.alnolix.stampssdk.utils.security

data class CameraCheck(
    val name: String,
    val isSuspicious: Boolean,
    val details: List<String>,
    val description: String
)
