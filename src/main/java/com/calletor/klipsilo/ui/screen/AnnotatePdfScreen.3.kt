package com.calletor.klipsilo.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.repository.PdfAnnotation

@Composable
internal fun RowScope.toolbarActions(
    context: Context,
    pageCount: MutableIntState,
    pageIndex: MutableIntState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    scale: MutableFloatState,
    annotationMode: MutableState<Boolean>,
    commitDrafts: () -> Unit,
    selectedIndex: MutableIntState,
    showDeleteConfirm: MutableState<Boolean>,
    drawMode: MutableState<Boolean>,
    straightMode: MutableState<Boolean>
) {
    // Page navigation is only shown for multi-page documents
    if (pageCount.intValue > 1) {
        CompactIconButton(
            onClick = {
                goToPreviousPage(
                    pageIndex.intValue,
                    { pageIndex.intValue = it },
                    { offsetX.floatValue = it },
                    { offsetY.floatValue = it },
                    { scale.floatValue = it },
                )
            },
            icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            enabled = pageIndex.intValue > 0,
        )
        Spacer(Modifier.width(4.dp))
        // pageIndex is zero-based, so the first page reads "1 / N".
        Text(
            "${pageIndex.intValue + 1} / ${pageCount.intValue}",
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.width(4.dp))
        CompactIconButton(
            onClick = {
                goToNextPage(
                    pageIndex.intValue,
                    pageCount.intValue,
                    { pageIndex.intValue = it },
                    { offsetX.floatValue = it },
                    { offsetY.floatValue = it },
                    { scale.floatValue = it },
                )
            },
            icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            enabled = pageIndex.intValue < pageCount.intValue - 1,
        )
    }
    // Weighted spacer pushes the editing tools to the far end of the row.
    Spacer(Modifier.weight(1f))
    // Both branches show the same icon; only the action and its description change with the mode.
    if (annotationMode.value) {
        CompactIconButton(
            onClick = {
                finishEditing(
                    commitDrafts,
                    { annotationMode.value = it },
                    { selectedIndex.intValue = it },
                    { showDeleteConfirm.value = it },
                )
            },
            icon = Icons.Filled.Edit,
            contentDescription = context.getString(R.string.done),
            active = annotationMode.value,
        )
    } else {
        CompactIconButton(
            onClick = {
                startTextAnnotation(
                    commitDrafts,
                    { annotationMode.value = it },
                    { drawMode.value = it },
                )
            },
            icon = Icons.Filled.Edit,
            contentDescription = context.getString(R.string.add_text_annotation),
            active = annotationMode.value,
        )
    }
    Spacer(Modifier.width(8.dp))
    CompactIconButton(
        onClick = {
            toggleStraightLine(
                commitDrafts,
                drawMode.value,
                straightMode.value,
                { drawMode.value = it },
                { straightMode.value = it },
                { annotationMode.value = it },
                { selectedIndex.intValue = it },
            )
        },
        icon = Icons.Filled.ShowChart,
        contentDescription = context.getString(R.string.straight_line),
        active = drawMode.value && straightMode.value,
    )
    Spacer(Modifier.width(8.dp))
    CompactIconButton(
        onClick = {
            toggleFreehand(
                commitDrafts,
                drawMode.value,
                straightMode.value,
                { drawMode.value = it },
                { straightMode.value = it },
                { annotationMode.value = it },
                { selectedIndex.intValue = it },
            )
        },
        icon = Icons.Filled.Gesture,
        contentDescription = context.getString(R.string.freehand),
        active = drawMode.value && !straightMode.value,
    )
}

internal fun goToPreviousPage(
    pageIndex: Int,
    setPageIndex: (Int) -> Unit,
    setOffsetX: (Float) -> Unit,
    setOffsetY: (Float) -> Unit,
    setScale: (Float) -> Unit,
) {
    // No-op on the first page, so the index never goes below 0.
    if (pageIndex > 0) {
        setPageIndex(pageIndex - 1)
        setOffsetX(0f)
        setOffsetY(0f)
        setScale(1f)
    }
}

internal fun goToNextPage(
    pageIndex: Int,
    pageCount: Int,
    setPageIndex: (Int) -> Unit,
    setOffsetX: (Float) -> Unit,
    setOffsetY: (Float) -> Unit,
    setScale: (Float) -> Unit,
) {
    // Guard makes the call a no-op on the last page; with pageCount 3, index 2 stays at 2. A
    // pageCount of 0 or 1 also leaves the index unchanged.
    if (pageIndex < pageCount - 1) {
        setPageIndex(pageIndex + 1)
        // Pan and zoom are reset so the new page opens unzoomed at the origin rather than
        // inheriting the previous page's view.
        setOffsetX(0f)
        setOffsetY(0f)
        setScale(1f)
    }
}

internal fun finishEditing(
    commitDrafts: () -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setSelectedIndex: (Int) -> Unit,
    setShowDeleteConfirm: (Boolean) -> Unit,
) {
    // Commit first so pending drafts are saved before the mode that holds them is left; the
    // selection and any open delete prompt are cleared with it.
    commitDrafts()
    setAnnotationMode(false)
    setSelectedIndex(-1)
    setShowDeleteConfirm(false)
}

internal fun startTextAnnotation(
    commitDrafts: () -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setDrawMode: (Boolean) -> Unit,
) {
    // Entering text mode commits pending drafts and turns drawing off, keeping the two modes
    // exclusive.
    commitDrafts()
    setAnnotationMode(true)
    setDrawMode(false)
}

internal fun toggleStraightLine(
    commitDrafts: () -> Unit,
    drawMode: Boolean,
    straightMode: Boolean,
    setDrawMode: (Boolean) -> Unit,
    setStraightMode: (Boolean) -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setSelectedIndex: (Int) -> Unit,
) {
    // Drafts are committed on every press, including when this press only turns drawing off.
    commitDrafts()
    // Pressing the already active tool turns drawing off but keeps straightMode, so the other
    // tool's check still reads the old shape.
    if (drawMode && straightMode) {
        setDrawMode(false)
    } else {
        setDrawMode(true)
        setStraightMode(true)
        // Drawing and text annotation mode are kept exclusive, and any selection (-1 means none)
        // is dropped.
        setAnnotationMode(false)
        setSelectedIndex(-1)
    }
}

internal fun toggleFreehand(
    commitDrafts: () -> Unit,
    drawMode: Boolean,
    straightMode: Boolean,
    setDrawMode: (Boolean) -> Unit,
    setStraightMode: (Boolean) -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setSelectedIndex: (Int) -> Unit,
) {
    commitDrafts()
    // Same toggle rule as the straight-line tool, with straightMode false meaning freehand.
    if (drawMode && !straightMode) {
        setDrawMode(false)
    } else {
        setDrawMode(true)
        setStraightMode(false)
        setAnnotationMode(false)
        setSelectedIndex(-1)
    }
}

internal fun loadSelectedAnnotationIntoDraft(
    annotations: Map<Int, List<PdfAnnotation>>,
    pageIndex: Int,
    selectedIndex: Int,
    setSelectedIndex: (Int) -> Unit,
    setDraft: (DraftAnnotation?) -> Unit,
) {
    val pageAnnotations = annotations[pageIndex] ?: emptyList()
    // A missing page or an out-of-range index yields no draft, but the selection is still cleared
    // below.
    pageAnnotations.getOrNull(selectedIndex)?.let { sel ->
        setDraft(
            DraftAnnotation(
                text = sel.text,
                sizeFraction = sel.sizeFraction,
                xFraction = sel.xFraction,
                yFraction = sel.yFraction,
                editingIndex = selectedIndex,
                color = sel.color,
            )
        )
    }
    // The draft takes over from the selection, so the selection is cleared even when nothing was
    // loaded.
    setSelectedIndex(-1)
}

@Composable
internal fun RowScope.editLabel(context: Context) {
    Text(context.getString(R.string.edit))
}

internal fun showDeleteConfirmOnClick(setter: (Boolean) -> Unit) {
    setter(true)
}
