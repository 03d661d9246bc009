package com.calletor.klipsilo.ui.navigation

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects message strings and displays them in the
 * [SnackbarHost][androidx.compose.material3.SnackbarHost] via [snackbarHostState].
 */
internal class SnackbarCollector(private val snackbarHostState: SnackbarHostState) :
    FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so each message waits for the
     * previous one.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
