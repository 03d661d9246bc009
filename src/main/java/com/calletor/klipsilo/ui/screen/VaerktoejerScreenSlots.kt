package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.Composable

/**
 * Two empty slot lambdas, each keeping one instance across recompositions.
 */
internal object VaerktoejerScreenSlots {
    // Empty placeholder
    val emptyPlaceholder: @Composable () -> Unit = { }

    // Empty placeholder
    val emptySlot: @Composable () -> Unit = { }
}
