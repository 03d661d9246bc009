package com.calletor.klipsilo.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.calletor.klipsilo.R

/**
 * Describes a single item in the bottom navigation bar.
 *
 * @property route Navigation route string.
 * @property labelRes String resource for the tab label.
 * @property icon Vector icon for the tab.
 */
enum class BottomNavItem(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector
) {
    /**
     * Routes are plain ASCII even where the constant name uses Danish letters; the route string,
     * not the name, identifies the destination.
     */
    KLIP("klip", R.string.clips, Icons.Filled.Inbox),
    VÆRKTØJER("vaerktojer", R.string.tools, Icons.Filled.Construction),
    INDSTILLINGER("indstillinger", R.string.settings, Icons.Filled.Settings)
}
