package com.calletor.klipsilo.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/*
 * This file holds one section of the PDF annotation screen's composable tree.
 * It lays out the page canvas with its gesture handling, the tool row with the
 * annotation and drawing controls, and the panels that edit drafts and strokes.
 */
@Composable
fun annotatePdfScreenContent(
    strokes: SnapshotStateMap<Int, List<List<Offset>>>,
    annotationMode: MutableState<Boolean>,
    drawMode: MutableState<Boolean>,
    straightMode: MutableState<Boolean>,
    baseBitmap: MutableState<Bitmap?>,
    pageIndex: MutableIntState,
    annotations: SnapshotStateMap<Int, List<DraftAnnotation>>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    draft: MutableState<DraftAnnotation?>,
    selectedIndex: MutableIntState,
    movingIndex: MutableIntState,
    movingDraft: MutableState<DraftAnnotation?>,
    draftStroke: MutableState<List<Offset>?>,
    strokeWidth: MutableFloatState,
    strokeColor: MutableIntState,
    displayBitmap: MutableState<Bitmap?>,
    context: Context,
    pageCount: MutableIntState,
    showDeleteConfirm: MutableState<Boolean>,
    pageHeightPt: MutableFloatState,
    strokeSavedFlash: MutableState<Boolean>,
    showClearStrokesConfirm: MutableState<Boolean>,
    padding: PaddingValues
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // PDF page area (fills available space).
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .pointerInput(annotationMode.value, drawMode.value, straightMode.value, baseBitmap.value, pageIndex.intValue) {
                    // The gesture block restarts whenever one of the keys above changes, such as
                    // the mode flags, the bitmap or the page. Scale and offsets are passed as
                    // state holders, so the handler reads their latest values without restarting.
                    draftPointerHandler(annotationMode, annotations, baseBitmap, scale, offsetX, offsetY, pageIndex, draft, selectedIndex, movingIndex, movingDraft, drawMode, draftStroke, strokeWidth, strokeColor, straightMode)
                }
        ) {
            // Zoom and pan are applied only to this inner box. The outer box receives pointer
            // events in its own unscaled coordinates, and clipToBounds hides whatever the scaled
            // page pushes past its edges.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue
                    )
            ) {
                // Until a display bitmap is set, the page area stays empty but still takes
                // gestures.
                displayBitmap.value?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        filterQuality = FilterQuality.High
                    )
                }
            }
        }
        // Pager controls row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The minimum touch target is lowered to 40 dp so the pager row stays compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 40.dp) {
                PagerControls(
                    context = context,
                    pageCount = pageCount,
                    pageIndex = pageIndex,
                    offsetX = offsetX,
                    offsetY = offsetY,
                    scale = scale,
                    annotationMode = annotationMode,
                    annotations = annotations,
                    strokes = strokes,
                    draft = draft,
                    draftStroke = draftStroke,
                    selectedIndex = selectedIndex,
                    showDeleteConfirm = showDeleteConfirm,
                    drawMode = drawMode,
                    straightMode = straightMode
                )
            }
        }

        // Actions for an existing annotation that is selected while no draft is open.
        if (annotationMode.value && selectedIndex.intValue >= 0 && draft.value == null) {
            // This row appears only while something is selected and no draft is open, so these
            // actions never compete with the draft panel.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // This button acts on the selection directly, while the second one only raises the
                // confirmation flag.
                TextButton(onClick = {
                    deleteSelectedAnnotation(annotations, pageIndex, selectedIndex, draft)
                }) {
                    firstButtonContent(context)
                }
                Spacer(modifier = Modifier.width(8.dp))
                TextButton(onClick = { showDeleteConfirmation(showDeleteConfirm) }) {
                    secondButtonContent(context)
                }
            }
        }

        // Annotation controls when an annotation draft is active.
        if (annotationMode.value && draft.value != null) {
            // When the page height is not yet known (0 or less), the font size falls back to 0.
            // Otherwise it is sizeFraction times the page height, for example 0.02 × 792 = 15.84.
            val d = draft.value!!
            val fontSizeSp = if (pageHeightPt.floatValue > 0f) {
                (draft.value!!.sizeFraction * pageHeightPt.floatValue)
            } else 0f
            AnnotationPanel(
                draft = d,
                fontSizeSp = fontSizeSp,
                onUpdate = { updated -> updateDraft(draft, updated) },
                onDone = { commitDraft(annotations, strokes, draft, pageIndex, draftStroke) },
                onCancel = { cancelDraft(annotations, draft, pageIndex) }
            )
        }

        // Stroke controls when in draw mode.
        if (drawMode.value) {
            val hasDraftStroke = draftStroke.value != null
            // This checks the whole map, which is keyed by page, so it is true if any page has
            // strokes, not just the current one.
            val hasStrokes = strokes.isNotEmpty()
            val currentStrokeWidth = strokeWidth.floatValue
            val currentStrokeColor = strokeColor.intValue
            // The width and color callbacks receive both the setting and the draft stroke, so a
            // change can also reach a stroke that is still open.
            StrokePanel(
                hasDraftStroke = hasDraftStroke,
                hasStrokes = hasStrokes,
                strokeWidthValue = currentStrokeWidth,
                strokeColorValue = currentStrokeColor,
                onStrokeWidthChange = { updateStrokeWidth(strokeWidth, draftStroke, it) },
                onStrokeColorChange = { updateStrokeColor(strokeColor, draftStroke, it) },
                onSave = { commitStroke(annotations, strokes, draft, pageIndex, draftStroke, strokeSavedFlash) },
                onClearAll = { showClearStrokesConfirmation(showClearStrokesConfirm) },
                strokeSavedFlash = strokeSavedFlash.value
            )
        }
    }
}
