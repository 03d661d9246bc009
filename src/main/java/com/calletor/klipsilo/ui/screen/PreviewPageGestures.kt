/*
 * Handles touch for one preview page image by updating zoom and offset states that the caller
 * reads to draw it. Each gesture loops over pointer events until every pointer lifts. Pinch zoom
 * is kept between 1 and 5, and panning happens only while zoomed. The page resets when the final
 * scale is near 1.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Per-page image gesture handler: pinch zooms, and panning is only applied while zoomed in. */
internal suspend fun PointerInputScope.detectPreviewPageGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    awaitEachGesture {
        // With requireUnconsumed set to false, the gesture starts even if another handler already
        // consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var touchCount = 0
        do {
            val event = awaitPointerEvent()
            touchCount = event.changes.count { it.pressed }
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()

            if (touchCount >= 2) {
                // The product is clamped, so 4 × 1.5 = 6 becomes 5 and 1 × 0.8 stays 1.
                val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
                if (newScale != scale.floatValue) scale.floatValue = newScale

                if (scale.floatValue > 1f) {
                    offsetX.floatValue = offsetX.floatValue + panChange.x
                    offsetY.floatValue = offsetY.floatValue + panChange.y
                }
                // Consuming the changes keeps other pointer handlers from acting on them. At scale
                // 1 a one-finger move is left unconsumed so it can pass through.
                event.changes.forEach { it.consume() }
            } else if (touchCount == 1 && scale.floatValue > 1f) {
                offsetX.floatValue = offsetX.floatValue + panChange.x
                offsetY.floatValue = offsetY.floatValue + panChange.y
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })

        // Snap back to the unzoomed state when the gesture ends near scale 1
        if (scale.floatValue <= 1.01f) {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    }
}
