/*
 * Builds the on-screen page bitmap by forwarding the base page, visible annotations, strokes and
 * highlight to drawAnnotations.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap

import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke

/**
 * A null highlight is passed through unchanged.
 */
internal suspend fun drawDisplay(
    base: Bitmap,
    shown: List<PdfAnnotation>,
    shownStrokes: List<PdfStroke>,
    highlight: Int?,
): Bitmap = drawAnnotations(base, shown, shownStrokes, highlight)
