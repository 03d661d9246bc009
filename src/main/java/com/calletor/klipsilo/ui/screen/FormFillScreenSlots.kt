/*
 * Holds the left and right arrow icons as reusable composable lambdas, built the same way as the
 * arrow icons in DetailScreenSlots.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Both icons pass a null content description, so accessibility services skip them as decorative.
 */
internal object FormFillScreenSlots {
    // Left arrow icon
    val previousArrow: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
    }

    // Right arrow icon
    val nextArrow: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
