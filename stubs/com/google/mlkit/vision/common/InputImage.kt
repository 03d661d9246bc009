// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage under Robolectric, where ML Kit's
// on-device recognisers can't run: holds the bitmap that the stand-in recognisers read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** [rotationDegrees] is how far the image must turn to be upright, as in ML Kit. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true,
            ),
        )
    }
}
