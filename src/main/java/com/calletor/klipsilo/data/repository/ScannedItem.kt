package com.calletor.klipsilo.data.repository

/** A scanned value and whether it is a phone number. */
data class ScannedItem(val value: String, val isPhone: Boolean)
