package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import kotlin.ranges.coerceAtLeast

// Stroke settings panel: clear and done buttons, saved label, thickness preview and slider,
// and colour swatches.
@Composable
private fun StrokePanel(
    hasDraft: Boolean,
    hasStrokes: Boolean,
    thickness: Float,
    color: Int,
    onThicknessChange: (Float) -> Unit,
    onColorChange: (Int) -> Unit,
    onOk: () -> Unit,
    onClearAll: () -> Unit,
    saved: Boolean,
) {
    val context = LocalContext.current
    // Preset pen colours (ARGB ints).
    val colors = listOf(
        Pair(0xFF000000.toInt(), Color.Black),
        Pair(0xFFFFFFFF.toInt(), Color.White),
        Pair(0xFFFF0000.toInt(), Color.Red),
    )
    // A colour outside the preset list falls back to black in the preview, and then no swatch
    // shows as selected.
    val selectedColor = colors.firstOrNull { it.first == color }?.second ?: Color.Black

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Clear all strokes
            TextButton(onClick = onClearAll, enabled = hasStrokes) {
                // Clear all is disabled when there are no strokes.
                Text(context.getString(R.string.stroke_clear_all))
            }
            // The weighted spacer pushes the saved label and the done button to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            // Save confirmation
            if (saved) {
                Text(
                    context.getString(R.string.stroke_saved),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // This gap is added only while the saved label is shown, so the done button keeps
                // its right edge.
                Spacer(Modifier.width(8.dp))
            }
            // OK button — commit current drawing
            IconButton(
                onClick = onOk,
                enabled = hasDraft,
            ) {
                // Done is enabled only while a draft exists.
                Text(context.getString(R.string.stroke_done))
            }
        }
        // Thickness row: preview box + slider
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Thickness preview
            Box(
                Modifier
                    .size((thickness * 2000f).dp.coerceAtLeast(2.dp))
                    .background(selectedColor)
                    .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant)
            )
            // The slider has 9 steps, so it snaps to 11 values 0.0019 apart between 0.001 and
            // 0.02. The preview side is thickness × 2000 dp, which gives 2 dp to 40 dp, and it
            // never goes below 2 dp.
            Spacer(Modifier.width(8.dp))
            // Thickness slider
            Slider(
                value = thickness,
                onValueChange = onThicknessChange,
                modifier = Modifier.weight(1f),
                valueRange = 0.001f..0.02f,
                steps = 9,
            )
            // Color swatches
            for ((argb, swatch) in colors) {
                // Selection needs an exact ARGB match, so the alpha bits must match as well.
                val selected = color == argb
                Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(swatch)
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            CircleShape
                        )
                        .clickable { onColorChange(argb) }
                )
            }
        }
    }
}
