package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap

/** One PDF page with its original index. */
internal data class PdfPageEntry(val originalIndex: Int, val bitmap: Bitmap?)
