package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.repository.FormFieldInfo

/** Reads the form fields of a PDF. */
suspend fun ClipboardViewModel.loadPdfFormFields(filePath: String): List<FormFieldInfo> =
    repository.getPdfFormFields(filePath)
