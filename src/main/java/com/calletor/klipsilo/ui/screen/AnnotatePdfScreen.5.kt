package com.calletor.klipsilo.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R

// Dialog button and label helpers for the annotation screen, plus the compact icon button.
@Composable
private fun CancelExitWarningButton(showExitWarning: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { setShowExitWarning(showExitWarning, false) }) {
        Text(context.getString(R.string.cancel))
    }
}

private fun dismissDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) = setShowDeleteConfirm(showDeleteConfirm, false)

@Composable
private fun DeleteLabel(context: Context) = Text(context.getString(R.string.delete))

@Composable
private fun DeleteConfirmText(context: Context) = Text(context.getString(R.string.delete_annotation_confirm))

@Composable
private fun DeleteButton(
    annotations: SnapshotStateMap<Int, List<AnnotationEditorViewModel.Stroke>>,
    pageIndex: MutableIntState,
    selectedIndex: MutableIntState,
    showDeleteConfirm: MutableState<Boolean>,
    context: Context
) {
    // Removes the selected stroke from the current page. A page with no entry counts as empty. An
    // out-of-range index, such as -1 when nothing is selected, removes nothing and writes nothing
    // back.
    TextButton(onClick = {
        val current = annotations[currentPageIndex(pageIndex)] ?: emptyList()
        val list = current.toMutableList()
        if (selectedIndex(selectedIndex) >= 0 && selectedIndex(selectedIndex) < list.size) {
            list.removeAt(
                selectedIndex(
                    selectedIndex
                )
            )
            // A new list replaces the old one, so the state map records a change for this page.
            // The list already in the map is never edited.
            annotations[currentPageIndex(pageIndex)] = list
        }
        setSelectedIndex(selectedIndex, -1)
        setShowDeleteConfirm(showDeleteConfirm, false)
    }) {
        Text(context.getString(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun CancelDeleteButton(showDeleteConfirm: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { setShowDeleteConfirm(showDeleteConfirm, false) }) {
        Text(context.getString(R.string.cancel))
    }
}

@Composable
private fun CompactIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean = true,
    active: Boolean = false
) {
    // Background and tint switch together: primary with onPrimary when active, otherwise
    // surfaceVariant at 70% opacity with onSurfaceVariant. This keeps the icon readable on either
    // fill.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(40.dp)
            .background(
                if (active) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                shape = CircleShape
            )
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
