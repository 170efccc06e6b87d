/*
 * Stand-in for ML Kit's com.google.mlkit.vision.face.Face (ML Kit needs Android-only native
 * libraries): one detected face, its bounding box in the image's pixels.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(val boundingBox: Rect)
