/*
 * Carries two counts, exported and missingFiles, returned together as one value.
 */
package com.calletor.klipsilo.data.repository

data class BackupResult(
    val exported: Int,
    val missingFiles: Int
)
