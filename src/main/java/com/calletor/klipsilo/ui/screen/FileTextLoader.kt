package com.calletor.klipsilo.ui.screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Loads the text contents of the file at the given path. */
internal suspend fun loadFileText(filePath: String): String {
    // Any exception from readFileText is not caught here and reaches the caller.
    return readFileText(filePath)
}

/** Reads the whole file as UTF-8 text off the main thread. */
private suspend fun readFileText(filePath: String): String =
    withContext(Dispatchers.IO) { File(filePath).readText() }
