/*
 * Routes touch input on a PDF page view into one of three modes: annotation gestures handed to
 * detectPdfGestures, drawing strokes into draftStroke, or plain pan and pinch-zoom. All three
 * modes write the shared scale and offset states. Drawing converts screen positions to page
 * fractions with mapTapToFraction, using the current base bitmap's size. The mode is read once
 * when the function starts, so a mode switch only applies once this suspend function is started
 * again.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke

internal suspend fun PointerInputScope.annotatePdfPointerInput(
    annotationMode: MutableState<Boolean>,
    annotations: SnapshotStateMap<Int, List<PdfAnnotation>>,
    baseBitmap: MutableState<Bitmap?>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    pageIndex: MutableIntState,
    draft: MutableState<DraftAnnotation?>,
    selectedIndex: MutableIntState,
    movingIndex: MutableIntState,
    movingDraft: MutableState<Boolean>,
    drawMode: MutableState<Boolean>,
    draftStroke: MutableState<PdfStroke?>,
    strokeWidth: MutableFloatState,
    strokeColor: MutableIntState,
    straightMode: MutableState<Boolean>,
) {
    // Read once and reused by every gesture, including those handled by detectPdfGestures.
    val touchSlop = viewConfiguration.touchSlop
    when {
        annotationMode.value -> {
            // Last tap-up time, shared by the tap handler across gestures.
            val lastTapUpTime = mutableLongStateOf(0L)

            awaitEachGesture { detectPdfGestures(annotations, lastTapUpTime, touchSlop, baseBitmap, scale, offsetX, offsetY, pageIndex, draft, selectedIndex, movingIndex, movingDraft) }
        }

        // Draw mode: single-finger drags past the touch slop draw a stroke (a straight line in
        // straight mode); two-finger drags pan & zoom.
        drawMode.value -> awaitEachGesture {
            // Passing requireUnconsumed = false lets a down that another handler already consumed
            // still start a stroke or pinch.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Captured once per gesture; if it is null the gesture still consumes its events but
            // never creates a stroke.
            val bmp = baseBitmap.value
            var started = false
            var lastFrac = 0.5f to 0.5f
            var pinching = false
            var lastDist = 0f
            var lastCentroid = Offset.Zero
            do {
                val event = awaitPointerEvent()
                val active = event.changes.filter { it.pressed }
                if (active.size >= 2) {
                    // Two-finger: pan + pinch-zoom.
                    val p0 = active[0].position
                    val p1 = active[1].position
                    val dist = (p0 - p1).getDistance()
                    val centroid = Offset((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f)
                    // The first two-finger frame only records a baseline, so the zoom and pan do
                    // not jump.
                    if (!pinching) {
                        pinching = true; lastDist = dist; lastCentroid = centroid
                    } else if (lastDist > 0f) {
                        // Zoom follows the finger-distance ratio; for example, scale 2 with the
                        // distance going from 100 to 150 gives 3, and the result is clamped to the
                        // range 1 to 8.
                        scale.floatValue = (scale.floatValue * (dist / lastDist)).coerceIn(1f, 8f)
                        lastDist = dist
                        val delta = centroid - lastCentroid
                        // Unlike the pan-only mode, this branch leaves the offsets alone at scale
                        // 1 instead of resetting them.
                        if (scale.floatValue > 1f) {
                            offsetX.floatValue += delta.x; offsetY.floatValue += delta.y
                        }
                        lastCentroid = centroid
                    }
                    active.forEach { it.consume() }
                } else if (active.isNotEmpty()) {
                    // When the gesture drops back to one finger, the pinch state is cleared so a
                    // later second finger sets a fresh baseline.
                    if (pinching) {
                        pinching = false
                        lastDist = 0f
                    }
                    val change = active.first()
                    val pos = change.position
                    // Distance is measured from the original down point, so frames where the
                    // finger returns within the slop add nothing.
                    if ((pos - down.position).getDistance() >= touchSlop) {
                        if (bmp != null) {
                            val frac = mapTapToFraction(pos, size, bmp.width, bmp.height, scale.floatValue, offsetX.floatValue, offsetY.floatValue)
                            if (!started) {
                                started = true; lastFrac = frac
                                draftStroke.value = PdfStroke(pageIndex.intValue, listOf(frac), strokeWidth.floatValue, strokeColor.intValue, straightMode.value)
                            } else {
                                // If draftStroke was cleared elsewhere mid-gesture, the loop ends.
                                val d = draftStroke.value ?: break
                                if (straightMode.value) {
                                    // Straight mode keeps only the anchor point and the latest
                                    // point.
                                    draftStroke.value = d.copy(points = listOf(d.points.first(), frac))
                                } else {
                                    // Uses the sum of the x and y changes in page fractions; a
                                    // move of 0.001 plus 0.0005 (0.0015) is below 0.002 and
                                    // skipped.
                                    val dd = kotlin.math.abs(frac.first - lastFrac.first) + kotlin.math.abs(frac.second - lastFrac.second)
                                    if (dd > 0.002f) {
                                        draftStroke.value = d.copy(points = d.points + frac)
                                        lastFrac = frac
                                    }
                                }
                            }
                        }
                    }
                    change.consume()
                }
            } while (active.isNotEmpty())
            // A stroke that only ever got its first point is dropped; longer strokes stay in
            // draftStroke for the caller.
            if (started) draftStroke.value?.let { if (it.points.size < 2) draftStroke.value = null }
        }

        else -> // Pan + pinch-zoom; offsets reset when not zoomed in.
            detectTransformGestures { _, pan, zoom, _ ->
                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 8f)
                // Offsets snap back to zero once the view is zoomed fully out.
                if (scale.floatValue > 1f) {
                    offsetX.floatValue += pan.x
                    offsetY.floatValue += pan.y
                } else {
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                }
            }
    }
}
