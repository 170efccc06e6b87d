/*
 * Document categories a classification can report, with UNKNOWN as the default.
 */
package com.alnolix.stampssdk.utils

/**
 * Document type classification result
 */
enum class StampsType {
    INE_IFE,    // ID documents (INE/IFE)
    PASSPORT,   // Passport documents
    UNKNOWN     // Fallback
}
