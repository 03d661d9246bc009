package com.calletor.klipsilo.data.repository

/** Numbering format, level text and start value of one list level. */
internal data class NumLevel(val fmt: String, val lvlText: String, val start: Int)
