/*
 * Renders the page at originalIndex of the PDF at path for preview, passing 1600 where the page
 * list rendering passes 400.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap

import com.calletor.klipsilo.ui.components.renderPdfPage

internal suspend fun renderPreviewPage(path: String, originalIndex: Int): Bitmap? =
    renderPdfPage(path, 1600, originalIndex)
