/*
 * Hands the PDF path, source entry and string values map to the repository's fillPdfForm,
 * returning its Long.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun fillFormNewId(
    model: ClipboardViewModel,
    filePath: String,
    entry: ClipboardEntry,
    values: Map<String, String>,
): Long = model.repository.fillPdfForm(filePath, entry, values)
