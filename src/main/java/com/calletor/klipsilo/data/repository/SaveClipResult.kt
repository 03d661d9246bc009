package com.calletor.klipsilo.data.repository

/** Outcome of saving a clip: saved, too large to store, or failed. */
enum class SaveClipResult { Saved, TooLarge, Failed }
