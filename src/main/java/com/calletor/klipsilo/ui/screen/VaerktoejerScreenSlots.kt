/*
 * Provides a single composable lambda that draws nothing, for slots that need no content.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.Composable

internal object VaerktoejerScreenSlots {
    // Empty placeholder
    val emptyPlaceholder: @Composable () -> Unit = { }
}
