package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke

/** Saves the PDF with its annotations and strokes and returns the new clip id. */
suspend fun ClipboardViewModel.saveAnnotatedPdfId(
    filePath: String,
    annotations: List<PdfAnnotation>,
    strokes: List<PdfStroke>,
    entry: ClipboardEntry
): Long = repository.savePdfWithAnnotations(filePath, annotations, strokes, entry)
