package com.calletor.klipsilo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Wraps [content] and enables a swipe-to-reveal-delete interaction on the horizontal axis.
 *
 * Gesture flow:
 * - Swipe left past 60 % of the item width → delete (animate off screen then call [onDelete]).
 * - Swipe left past 50 % of the 80 dp reveal width → snap to reveal the delete button.
 * - Swipe left less than 50 % of the reveal width → snap back to resting position.
 * - Tap the revealed delete button → snap closed and call [onDeleteClick].
 *
 * When [enabled] is false the content is shown in a plain full-width box without any swipe handling.
 */
@Composable
fun SwipeToDelete(
    onDelete: () -> Unit,
    onDeleteClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The offset is kept outside BoxWithConstraints, so it survives width changes and toggling
    // enabled.
    val offsetX = remember { Animatable(0f) }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        if (!enabled) {
            Box(modifier = Modifier.fillMaxWidth()) { content() }
            return@BoxWithConstraints
        }

        val maxWidthPx = with(density) { maxWidth.toPx() }
        // This must match the button's 80.dp width, or the revealed position would not line up
        // with the button.
        val revealWidthPx = with(density) { 80.dp.toPx() }

        // Delete button revealed on the trailing edge underneath translated content
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(80.dp)
                    .background(Color(0xFFD32F2F))
                    .clickable {
                        scope.launch { offsetX.animateTo(0f) }
                        // This is called right away, without waiting for the closing animation to
                        // finish.
                        onDeleteClick()
                    },
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = Icons.Filled.Delete, contentDescription = null, tint = Color.White)
        }

        // Foreground content sliding left or right
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .pointerInput(Unit) {
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                scope.launch {
                                    // Only the release position matters; fling velocity is
                                    // ignored.
                                    when (swipeDeleteEndAction(offsetX.value, maxWidthPx, revealWidthPx)) {
                                        SwipeDeleteEnd.DELETE -> {
                                            // animateTo suspends until the slide-out finishes, so
                                            // onDelete runs only afterwards. If a new drag snaps
                                            // the offset mid-animation, the animation is cancelled
                                            // and onDelete is skipped.
                                            offsetX.animateTo(-maxWidthPx)
                                            onDelete()
                                        }
                                        SwipeDeleteEnd.REVEAL -> offsetX.animateTo(-revealWidthPx)
                                        SwipeDeleteEnd.RESET -> offsetX.animateTo(0f)
                                    }
                                }
                            },
                            onHorizontalDrag = { change, drag ->
                                change.consume()
                                scope.launch {
                                    // Clamp to [-maxWidth, 0] — no rightward swipe past resting.
                                    val newOffset = (offsetX.value + drag).coerceIn(-maxWidthPx, 0f)
                                    // snapTo cancels any running settle animation, so grabbing the
                                    // row while it is snapping stops it where it is.
                                    offsetX.snapTo(newOffset)
                                }
                            },
                        )
                    },
        ) {
            content()
        }
    }
}

/**
 * Offsets are zero or negative; more negative means dragged further left.
 */
fun swipeDeleteEndAction(
    offsetX: Float,
    maxWidthPx: Float,
    revealWidthPx: Float,
): SwipeDeleteEnd =
    when {
        // Delete is checked first because it needs the longer swipe. With a 1000 px item and an 80
        // dp reveal of 160 px (density 2), anything past -600 deletes, -600 to -80 reveals, and
        // the rest resets.
        offsetX < -maxWidthPx * 0.6f -> SwipeDeleteEnd.DELETE
        offsetX < -revealWidthPx * 0.5f -> SwipeDeleteEnd.REVEAL
        else -> SwipeDeleteEnd.RESET
    }
