package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Applies pinch-to-zoom and pan (only while zoomed in) to the preview image, resetting the
 * offsets when back at 1x.
 */
internal suspend fun PointerInputScope.detectPreviewGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // Scale is clamped to 1..6 on every event, so no pinch can zoom out below 1x.
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
        // Pan only accumulates while zoomed in; at 1x the offsets reset so the image sits
        // unshifted.
        if (scale.floatValue > 1f) {
            offsetX.floatValue = offsetX.floatValue + pan.x
            offsetY.floatValue = offsetY.floatValue + pan.y
        } else {
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    }
}
