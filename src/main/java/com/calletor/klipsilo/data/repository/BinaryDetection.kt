package com.calletor.klipsilo.data.repository

import java.io.File
import java.io.FileInputStream

/**
 * Heuristic: a file is "probably binary" if (1) it's missing or unreadable, (2) it contains NUL
 * bytes, or (3) more than 10% of its sampled bytes are non-text control characters.
 */
internal fun isProbablyBinary(file: File): Boolean {
    if (!file.exists()) return true
    // Samples at most the first 4096 bytes; an empty file yields no bytes and counts as text.
    val sampleSize = minOf(4096L, file.length()).toInt()
    val bytes = ByteArray(sampleSize)
    try {
        FileInputStream(file).use { input -> input.read(bytes) }
    } catch (e: Exception) {
        return true
    }
    var nonTextCount = 0
    for (b in bytes) {
        val v = b.toInt() and 0xFF
        if (v == 0) return true // NUL byte — strong signal of binary
        // Tab, LF and CR (9, 10, 13) are not counted.
        if ((v in 1..8) || v == 11 || v == 12 || (v in 14..31)) nonTextCount++
    }
    return nonTextCount > bytes.size * 0.1
}
