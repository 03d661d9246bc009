/*
 * Shows a snackbar reporting how many clips were unlocked.
 */
package com.calletor.klipsilo.ui.screen

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.calletor.klipsilo.R

internal suspend fun clipsUnlockedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    unlocked: Int,
) {
    // Suspends until the snackbar is dismissed; unlocked fills the string's format argument.
    snackbarHostState.showSnackbar(context.getString(R.string.clips_unlocked, unlocked))
}
