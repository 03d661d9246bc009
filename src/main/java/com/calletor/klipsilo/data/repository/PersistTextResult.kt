/*
 * Outcome of persisting text: nullable stored content and file path, too large, or failed.
 */
package com.calletor.klipsilo.data.repository

internal sealed class PersistTextResult {
    data class Ok(val textContent: String?, val filePath: String?) : PersistTextResult()
    data object TooLarge : PersistTextResult()
    data object Failed : PersistTextResult()
}
