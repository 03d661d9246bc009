package com.calletor.klipsilo.ui.screen

/**
 * State for a text annotation being drafted.
 * [editingIndex] is non-null when editing an existing annotation.
 */
internal data class DraftAnnotation(
    val text: String,
    val sizeFraction: Float,
    val xFraction: Float,
    val yFraction: Float,
    val editingIndex: Int?,
    val color: Int = android.graphics.Color.BLACK
)
