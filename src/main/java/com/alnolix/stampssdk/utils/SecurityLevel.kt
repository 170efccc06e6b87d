/*
 * Four security levels, declared in increasing strictness from OFF to STRICT.
 */
package com.alnolix.stampssdk.utils

/**
 * Security level configuration, from OFF to STRICT
 */
enum class SecurityLevel {
    OFF,

    BASIC,

    STANDARD,

    STRICT
}
