/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.Text (ML Kit needs Android-only native
 * libraries): the text the recogniser read, its lines joined by "\n".
 */
package com.google.mlkit.vision.text

class Text internal constructor(val text: String)
