package com.calletor.klipsilo.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.repository.PdfStroke

// Button labels, click handlers and dialog texts used by the annotation
// screen's delete, clear-strokes, cancel and exit dialogs.
@Composable
private fun deleteLabelContent(context: Context, textButtonScope: RowScope) {
    Text(context.getString(R.string.delete), color = MaterialTheme.colorScheme.error)
}

private fun onDraftChange(draftDelegate: MutableState<DraftAnnotation?>, newDraft: DraftAnnotation) {
    draftDelegate.value = newDraft
}

private fun commitDraftsClick(annotations: SnapshotStateMap<Int, List<com.calletor.klipsilo.ui.component.Annotation>>, strokes: SnapshotStateMap<Int, List<PdfStroke>>, draftDelegate: MutableState<DraftAnnotation?>, pageIndexDelegate: MutableIntState, draftStrokeDelegate: MutableState<PdfStroke?>) {
    commitDrafts(annotations, strokes, draftDelegate, pageIndexDelegate, draftStrokeDelegate)
}

// Removes the annotation being edited (if any) from the current page, then drops the draft.
private fun clearEditingAnnotation(annotations: SnapshotStateMap<Int, List<com.calletor.klipsilo.ui.component.Annotation>>, draftDelegate: MutableState<DraftAnnotation?>, pageIndexDelegate: MutableIntState) {
    draftDelegate.value?.let { d ->
        if (d.editingIndex != null) {
            // A page with no entry reads as an empty list, so nothing is removed and the map is
            // not written. The copy is needed because the map holds read-only lists, and storing a
            // new list is what notifies observers.
            val existing = annotations[pageIndexDelegate.intValue].orEmpty().toMutableList()
            // An index at or past the end leaves the page as it is, but the draft is still dropped
            // below.
            if (d.editingIndex < existing.size) {
                existing.removeAt(d.editingIndex)
                annotations[pageIndexDelegate.intValue] = existing
            }
        }
    }
    // This always runs, even with no draft or a draft that is not editing anything.
    draftDelegate.value = null
}

private fun onStrokeWidthChange(strokeWidthDelegate: MutableFloatState, draftStrokeDelegate: MutableState<PdfStroke?>, it: Float) {
    strokeWidthDelegate.floatValue = it
    // Changes the width for later strokes and for the stroke being drawn. With no stroke being
    // drawn, the draft stays null.
    draftStrokeDelegate.value = draftStrokeDelegate.value?.copy(width = it)
}

private fun onStrokeColorChange(strokeColorDelegate: MutableIntState, draftStrokeDelegate: MutableState<PdfStroke?>, it: Int) {
    strokeColorDelegate.intValue = it
    // Same rule as the width: the chosen colour and any stroke being drawn stay in step.
    draftStrokeDelegate.value = draftStrokeDelegate.value?.copy(color = it)
}

private fun commitAndFlashSaved(annotations: SnapshotStateMap<Int, List<com.calletor.klipsilo.ui.component.Annotation>>, strokes: SnapshotStateMap<Int, List<PdfStroke>>, draftDelegate: MutableState<DraftAnnotation?>, pageIndexDelegate: MutableIntState, draftStrokeDelegate: MutableState<PdfStroke?>, strokeSavedFlashDelegate: MutableState<Boolean>) {
    commitDrafts(annotations, strokes, draftDelegate, pageIndexDelegate, draftStrokeDelegate)
    // The saved flag is raised only after the commit has run.
    strokeSavedFlashDelegate.value = true
}

private fun showClearConfirm(showClearStrokesConfirmDelegate: MutableState<Boolean>) {
    showClearStrokesConfirmDelegate.value = true
}

private fun hideClearConfirm(showClearStrokesConfirmDelegate: MutableState<Boolean>) {
    showClearStrokesConfirmDelegate.value = false
}

@Composable
private fun clearAllStrokesText(context: Context) {
    Text(context.getString(R.string.clear_all_strokes))
}

@Composable
private fun clearAllStrokesConfirmText(context: Context) {
    Text(context.getString(R.string.clear_all_strokes_confirm))
}

@Composable
private fun clearStrokesButton(
    strokes: SnapshotStateMap<Int, List<PdfStroke>>,
    showClearStrokesConfirmDelegate: MutableState<Boolean>,
    context: Context
) {
    // Removes the strokes on every page, but leaves annotations alone. It then closes the confirm
    // dialog.
    TextButton(onClick = {
        strokes.clear()
        showClearStrokesConfirmDelegate.value = false
    }) {
        Text(context.getString(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun cancelClearStrokesButton(showClearStrokesConfirmDelegate: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { showClearStrokesConfirmDelegate.value = false }) {
        Text(context.getString(R.string.cancel))
    }
}

private fun hideExitWarning(showExitWarningDelegate: MutableState<Boolean>) {
    showExitWarningDelegate.value = false
}

@Composable
private fun exitDialogText(context: Context, generatedPdfDelegate: MutableState<Boolean>) {
    // true selects the discard-changes wording, and false selects the not-generated wording.
    Text(if (generatedPdfDelegate.value) context.getString(R.string.discard_changes) else context.getString(R.string.pdf_not_generated))
}

@Composable
private fun exitDialogMessage(context: Context, generatedPdfDelegate: MutableState<Boolean>) {
    Text(if (generatedPdfDelegate.value) context.getString(R.string.discard_changes_message) else context.getString(R.string.pdf_not_generated_message))
}

@Composable
private fun exitButton(onNavigateBack: () -> Unit, context: Context) {
    // This navigates straight away and does not clear the exit-warning flag itself.
    TextButton(onClick = onNavigateBack) {
        Text(context.getString(R.string.discard))
    }
}
