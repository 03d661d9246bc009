package com.calletor.klipsilo.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.viewmodel.ClipboardViewModel

// Back button of the top bar: asks before leaving while there are unsaved changes.
@Composable
private fun AnnotatePdfBackButton(
    dirty: Boolean,
    onNavigateBack: () -> Unit,
    showExitWarning: MutableState<Boolean>,
    context: Context
) {
    IconButton(onClick = {
        if (dirty) {
            // Only raises the warning flag. Nothing navigates here while there are unsaved
            // changes.
            showExitWarning.value = true
        } else {
            onNavigateBack()
        }
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = context.getString(R.string.back))
    }
}

// Save action of the top bar: commits pending drafts, then saves all pages' annotations and strokes.
@Composable
private fun RowScope.SaveAnnotatedPdfButton(
    viewModel: ClipboardViewModel,
    entry: ClipboardEntry,
    annotations: SnapshotStateMap<Int, MutableList<PdfTextAnnotation>>,
    strokes: SnapshotStateMap<Int, MutableList<PdfStroke>>,
    draft: MutableState<PdfTextAnnotation?>,
    pageIndex: MutableIntState,
    draftStroke: MutableState<PdfStroke?>,
    context: Context
) {
    // Drafts are committed before the page lists are flattened; otherwise the text or stroke still
    // being edited would be left out of the save. Every page's lists are merged, so one save
    // covers all pages. The button stays disabled while the entry has no file path.
    IconButton(onClick = {
        commitDrafts(annotations, strokes, draft, pageIndex, draftStroke)
        val all = mutableListOf<PdfTextAnnotation>().apply { annotations.values.forEach { addAll(it) } }
        val allDrawings = mutableListOf<PdfStroke>().apply { strokes.values.forEach { addAll(it) } }
        viewModel.saveAnnotatedPdf(entry, all, allDrawings)
    }, enabled = entry.filePath != null) {
        Icon(
            Icons.Filled.PictureAsPdf,
            contentDescription = context.getString(R.string.save_pdf),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
