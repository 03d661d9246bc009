/*
 * Result of a copy: the written path, a size rejection, or failure.
 */
package com.calletor.klipsilo.data.repository

sealed class CopyResult {
    data class Ok(val path: String) : CopyResult()
    data object TooLarge : CopyResult()
    data object Failed : CopyResult()
}
