/*
 * Supplies ready-made composable lambdas to use as slot content: an empty placeholder, a white
 * scan icon and left and right arrow icons. Each lambda is created once as a property of a
 * singleton object and reused by every caller.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import com.calletor.klipsilo.R

/**
 * The scan icon reads its content description from string resources through LocalContext while
 * composing, so it follows the current context. The arrow icons pass a null description, which
 * Compose treats as decorative.
 */
internal object DetailScreenSlots {
    // Empty placeholder
    val emptyPlaceholder: @Composable () -> Unit = { }

    // Scan button icon
    val scanIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.QrCodeScanner,
            contentDescription = LocalContext.current.getString(R.string.scan_content),
            tint = Color.White
        )
    }

    // Left arrow icon
    val previousArrow: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
    }

    // Right arrow icon
    val nextArrow: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
