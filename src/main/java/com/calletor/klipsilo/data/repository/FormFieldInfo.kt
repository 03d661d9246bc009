package com.calletor.klipsilo.data.repository

// ─── Form field data classes ───────────────────────────────────────────────

data class FormFieldInfo(
    val name: String,
    val fullyQualifiedName: String,
    val type: FormFieldType,
    val currentValue: String?,
    val options: List<String>,
)
