/*
 * Tracks one pointer gesture, from the first finger down until every finger lifts, and turns it
 * into a pinch-zoom, a drag of a text box or draft, a page pan, or a tap. The down point is mapped
 * into page fractions and hit-tested once, and that target is kept for the whole gesture. Zoom,
 * offsets, selection and the draft all live in Compose state holders that the caller shares with
 * the screen. movingIndex and movingDraft mark a drag in progress and are cleared when the gesture
 * ends, while lastTapUpTime carries over between calls so a later gesture can be recognised as a
 * double-tap.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.calletor.klipsilo.data.repository.PdfAnnotation

/**
 * Gesture handler for the PDF preview. Text boxes and the active draft are
 * draggable, and tapping a text box selects it (a double-tap edits it); empty
 * space pans/pinches the page, and a tap there starts a new draft when nothing
 * is selected. Pinch-zoom keeps multi-touch working anywhere.
 */
internal suspend fun AwaitPointerEventScope.detectPdfGestures(
    annotations: SnapshotStateMap<Int, List<PdfAnnotation>>,
    lastTapUpTime: MutableLongState,
    touchSlop: Float,
    baseBitmap: MutableState<Bitmap?>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    pageIndex: MutableIntState,
    draft: MutableState<DraftAnnotation?>,
    selectedIndex: MutableIntState,
    movingIndex: MutableIntState,
    movingDraft: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    val (downFx, downFy) = run {
        // Without a bitmap the down point falls back to the page centre, and the hit-test below is
        // skipped, so the gesture can only pan or tap empty space.
        val bmp = baseBitmap.value ?: return@run Pair(0.5f, 0.5f)
        mapTapToFraction(
            down.position, size, bmp.width, bmp.height,
            scale.floatValue, offsetX.floatValue, offsetY.floatValue,
        )
    }

    // Hit-test text boxes and the active draft.
    var targetIndex = -1
    var targetIsDraft = false
    run {
        val bmp = baseBitmap.value ?: return@run
        val list = annotations[pageIndex.intValue] ?: emptyList()
        // List order decides overlaps: the first matching annotation wins, and -1 means none was
        // hit.
        targetIndex = list.indexOfFirst { a ->
            annotationHitTest(downFx, downFy, a.xFraction, a.yFraction, a.text,
                a.sizeFraction, bmp.width, bmp.height)
        }
        // The draft is only tested when no saved annotation was hit, so saved boxes take priority
        // over a draft that overlaps them.
        if (targetIndex < 0 && draft.value != null) {
            val d = draft.value!!
            if (annotationHitTest(downFx, downFy, d.xFraction, d.yFraction, d.text,
                    d.sizeFraction, bmp.width, bmp.height)) {
                // A draft has no list index, so targetIndex stays -1 and targetIsDraft alone
                // identifies the target.
                targetIndex = -1
                targetIsDraft = true
            }
        }
    }
    val targetOnText = targetIndex >= 0 || targetIsDraft

    var moved = false
    var pinching = false
    var lastDist = 0f
    var lastCentroid = Offset.Zero
    var lastPos = downPos

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        // The gesture ends once no pointer is still pressed.
        if (pressed.isEmpty()) break

        // Only the first two pressed pointers are used. Setting moved means lifting the fingers
        // later is never treated as a tap.
        if (pressed.size >= 2) {
            moved = true
            val a = pressed[0].position
            val b = pressed[1].position
            val dist = (a - b).getDistance()
            val centroid = (a + b) / 2f
            // The first pinch frame only records a baseline, because zoom is a ratio against the
            // previous distance.
            if (!pinching) {
                pinching = true
                lastDist = dist
                lastCentroid = centroid
            } else if (lastDist > 0f) {
                val zoom = dist / lastDist
                // For example, at scale 2 with fingers moving from 100 px to 150 px apart, zoom is
                // 1.5 and scale becomes 3. The result is clamped to the range 1 to 8.
                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 8f)
                lastDist = dist
                val cDelta = centroid - lastCentroid
                // At scale 1 the page is not panned by the centroid moving.
                if (scale.floatValue > 1f) {
                    offsetX.floatValue += cDelta.x
                    offsetY.floatValue += cDelta.y
                }
                lastCentroid = centroid
            }
            pressed.forEach { it.consume() }
            continue
        }

        val change = pressed.first()
        val pos = change.position
        if (!moved) {
            // Moves smaller than touchSlop from the down point are ignored and not consumed.
            if ((pos - downPos).getDistance() < touchSlop) continue
            moved = true
            // On a text box, start dragging it instead of panning the page.
            if (targetOnText) {
                movingIndex.intValue = targetIndex
                movingDraft.value = targetIsDraft
            }
        }
        // lastPos starts at downPos, so the first drag step also covers the slop distance already
        // travelled.
        val delta = pos - lastPos
        lastPos = pos
        // When the gesture drops back to one finger, clearing the baseline makes a new two-finger
        // pinch re-baseline instead of jumping.
        if (pinching) {
            pinching = false
            lastDist = 0f
        }

        if (targetOnText) {
            // Drag the text box in fraction space, accounting for zoom. State may
            // have changed since the gesture began — bail if it is gone.
            val bmp = baseBitmap.value ?: run {
                // Returning skips the reset at the end of the function, so the drag markers are
                // cleared here.
                movingIndex.intValue = -1; movingDraft.value = false; return
            }
            val rect = fittedRect(size, bmp.width, bmp.height)
            if (rect.width > 0f && rect.height > 0f && scale.floatValue > 0f) {
                // Converts screen pixels into a fraction of the zoomed fitted page. For example,
                // 30 px at scale 2 with a 300 px wide rect gives dfx = 0.05.
                val dfx = delta.x / (scale.floatValue * rect.width)
                val dfy = delta.y / (scale.floatValue * rect.height)
                if (targetIsDraft) {
                    val d = draft.value ?: run {
                        movingIndex.intValue = -1; movingDraft.value = false; return
                    }
                    // Positions are clamped to 0 to 0.95 so the box's origin stays on the page.
                    draft.value = d.copy(
                        xFraction = (d.xFraction + dfx).coerceIn(0f, 0.95f),
                        yFraction = (d.yFraction + dfy).coerceIn(0f, 0.95f),
                    )
                } else {
                    // A copied list is written back into the map so that SnapshotStateMap records
                    // the change.
                    val list = (annotations[pageIndex.intValue] ?: emptyList()).toMutableList()
                    if (targetIndex in list.indices) {
                        val a = list[targetIndex]
                        list[targetIndex] = a.copy(
                            xFraction = (a.xFraction + dfx).coerceIn(0f, 0.95f),
                            yFraction = (a.yFraction + dfy).coerceIn(0f, 0.95f),
                        )
                        annotations[pageIndex.intValue] = list
                    }
                }
            }
        } else {
            // Empty space: pan the page.
            if (scale.floatValue > 1f) {
                offsetX.floatValue += delta.x
                offsetY.floatValue += delta.y
            } else {
                // At scale 1 the offsets are held at zero.
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
        }
        change.consume()
    }

    // Gesture ended without moving: it was a tap.
    if (!moved) {
        val now = SystemClock.uptimeMillis()
        // A value of 0 means no tap is pending. Otherwise a tap within 300 ms of the last recorded
        // tap is a double-tap.
        val isDoubleTap = lastTapUpTime.longValue > 0 && now - lastTapUpTime.longValue < 300L

        // Only saved boxes are turned into drafts for editing. A tap on the draft itself goes to
        // the final else branch and clears the selection.
        if (isDoubleTap && targetOnText && !targetIsDraft) {
            // Double-tap an existing text box → convert to draft for text editing
            val list = annotations[pageIndex.intValue] ?: emptyList()
            if (targetIndex in list.indices) {
                val a = list[targetIndex]
                selectedIndex.intValue = -1
                draft.value = DraftAnnotation(
                    text = a.text, sizeFraction = a.sizeFraction,
                    xFraction = a.xFraction, yFraction = a.yFraction,
                    editingIndex = targetIndex, color = a.color,
                )
            }
            // Resetting the time stops a third quick tap from counting as another double-tap.
            lastTapUpTime.longValue = 0L
        } else {
            // Only a tap on a saved box records its time, so a double-tap needs both taps to land
            // on text.
            if (targetOnText && !targetIsDraft) {
                // First tap on text box → select it
                selectedIndex.intValue = targetIndex
            } else if (selectedIndex.intValue < 0 && draft.value == null && !targetOnText) {
                // Tap on blank space with nothing selected → start a new text draft
                draft.value = DraftAnnotation(
                    text = "", sizeFraction = 0.013f,
                    xFraction = downFx, yFraction = downFy,
                    editingIndex = null,
                )
            } else {
                // Tap elsewhere → deselect
                selectedIndex.intValue = -1
            }
            // Keep tap time so next tap can detect double-tap
            lastTapUpTime.longValue = if (targetOnText && !targetIsDraft) now else 0L
        }
    }
    // This also runs after a tap, so the drag markers never outlive the gesture.
    movingIndex.intValue = -1
    movingDraft.value = false
}
