package com.calletor.klipsilo.data.repository

/**
 * Result of restoring a backup:
 * [loaded] items added, [skipped] items skipped,
 * [total] items in the backup. [invalid] is true when the backup was not valid.
 */
data class RestoreResult(val loaded: Int, val skipped: Int, val total: Int, val invalid: Boolean = false)
