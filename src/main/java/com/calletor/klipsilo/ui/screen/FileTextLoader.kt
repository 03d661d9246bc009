package com.calletor.klipsilo.ui.screen

/** Loads the text contents of the file at the given path. */
private suspend fun loadFileText(filePath: String): String {
    // Any exception from readFileText is not caught here and reaches the caller.
    return readFileText(filePath)
}
