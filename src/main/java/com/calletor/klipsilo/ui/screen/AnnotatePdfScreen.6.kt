package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R
import java.util.Locale

/*
 * The annotation panel: text field, size slider, colour swatches and the
 * buttons that apply or remove an annotation.
 */
@Composable
private fun AnnotationPanel(
    draft: DraftAnnotation,
    pointSize: Float,
    onDraftChange: (DraftAnnotation) -> Unit,
    onOk: () -> Unit,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    // The panel keeps no state. Every edit hands back a copy of the draft, and it shows only once
    // the caller passes that copy in again.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft.text,
                onValueChange = { onDraftChange(draft.copy(text = it)) },
                modifier = Modifier.weight(1f),
                placeholder = { Text(context.getString(R.string.annotation_hint)) },
            )
            Spacer(Modifier.width(4.dp))
            IconButton(onClick = onOk) { Icon(Icons.Filled.Done, context.getString(R.string.ok)) }
            // Remove appears only while an existing annotation is being edited. A new draft has no
            // index, so it can only be confirmed.
            if (draft.editingIndex != null) {
                TextButton(onClick = onRemove) {
                    Icon(Icons.Filled.Delete, context.getString(R.string.remove), modifier = Modifier.size(18.dp))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.FormatSize, contentDescription = context.getString(R.string.font_size),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            // Ten positions 0.005 apart: 8 steps fill in 0.010 to 0.045 between the two ends. The
            // value is a fraction, not a point size; the point label comes from the caller's
            // pointSize.
            Slider(
                value = draft.sizeFraction,
                onValueChange = { onDraftChange(draft.copy(sizeFraction = it)) },
                valueRange = 0.005f..0.05f,
                steps = 8,
                modifier = Modifier.weight(1f),
            )
            // The draft stores the platform colour int and the Compose colour is only for
            // painting. If draft.color matches none of these three, no swatch is highlighted.
            listOf(
                android.graphics.Color.BLACK to Color.Black,
                android.graphics.Color.WHITE to Color.White,
                android.graphics.Color.RED to Color.Red,
            ).forEach { (colorInt, colorValue) ->
                val selected = draft.color == colorInt
                // Clip comes before background so the fill is round, not square.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(colorValue)
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            shape = CircleShape,
                        )
                        .clickable { onDraftChange(draft.copy(color = colorInt)) },
                )
            }
            Spacer(Modifier.width(8.dp))
            // "%.0f" rounds to whole points, so 11.6 shows "12 pt". Locale.US keeps the digits the
            // same on every device locale.
            Text(
                text = String.format(Locale.US, "%.0f pt", pointSize),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
