/*
 * Pinch zoom is clamped to between 1 and 6, and pan is added to the offsets only while zoomed. At
 * scale 1 the offsets are zeroed so the image recenters.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch-zoom and pan handling for the zoom preview dialog. */
internal suspend fun PointerInputScope.detectZoomPreviewGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    // The centroid and rotation are ignored, so zoom is not anchored under the fingers.
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
        if (scale.floatValue > 1f) {
            offsetX.floatValue = offsetX.floatValue + pan.x
            offsetY.floatValue = offsetY.floatValue + pan.y
        } else {
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    }
}
