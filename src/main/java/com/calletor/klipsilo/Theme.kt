/*
 * Turns a ThemeMode into a dark flag and a Material 3 colour scheme built from the app's colour
 * resources, then hands the content to MaterialTheme. SYSTEM asks isSystemInDarkTheme on each
 * composition, so it follows the device setting; LIGHT and DARK ignore it.
 */
package com.calletor.klipsilo

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.calletor.klipsilo.data.settings.ThemeMode

/** Material 3 in the app's colours (R.color), light or dark as [themeMode] says. */
@Composable
fun KlipSiloTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    // The when has no else branch, so every ThemeMode value needs its own case here.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // primary and onPrimary feed only the light scheme; the secondary pair is used by both
    // schemes.
    val primary = colorResource(R.color.snip_primary)
    val onPrimary = colorResource(R.color.snip_on_primary)
    val secondary = colorResource(R.color.snip_secondary)
    val onSecondary = colorResource(R.color.snip_on_secondary)
    // Roles not passed to a scheme builder keep that builder's defaults.
    val colors = if (dark) {
        // The dark scheme keeps Material's dark surfaces; the lighter brand blue stays readable on them.
        darkColorScheme(
            primary = colorResource(R.color.klipsilo_primary),
            onPrimary = colorResource(R.color.snip_on_background),
            secondary = secondary,
            onSecondary = onSecondary,
        )
    } else {
        lightColorScheme(
            primary = primary,
            onPrimary = onPrimary,
            primaryContainer = colorResource(R.color.snip_primary_variant),
            onPrimaryContainer = onPrimary,
            secondary = secondary,
            onSecondary = onSecondary,
            background = colorResource(R.color.snip_background),
            onBackground = colorResource(R.color.snip_on_background),
            surface = colorResource(R.color.snip_surface),
            onSurface = colorResource(R.color.snip_on_surface),
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
