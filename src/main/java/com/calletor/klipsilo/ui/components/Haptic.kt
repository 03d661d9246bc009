/*
 * Wraps clickable so that each accepted tap first requests a CONFIRM haptic on the hosting View
 * and then runs the caller's action.
 */
package com.calletor.klipsilo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.HapticFeedbackConstantsCompat
import androidx.core.view.ViewCompat

/**
 * [Modifier.clickable] with a confirming haptic tick before the action.
 */
@Composable
fun Modifier.hapticClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // The View is captured during composition because the click lambda runs outside composable
    // scope.
    val view = LocalView.current
    return clickable(enabled = enabled) {
        // Feedback is requested before onClick runs. When enabled is false, clickable ignores
        // taps, so neither happens.
        ViewCompat.performHapticFeedback(
            view,
            HapticFeedbackConstantsCompat.CONFIRM,
        )
        onClick()
    }
}
