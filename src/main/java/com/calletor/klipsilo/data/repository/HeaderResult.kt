package com.calletor.klipsilo.data.repository

// ─── Header read result ────────────────────────────────────────────────────

data class HeaderResult(
    val data: ByteArray,
    val bytesRead: Int,
)
