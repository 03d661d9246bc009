/*
 * Shows a scrolling info page built from string resources: an intro paragraph, then one AboutCard
 * for each title/body pair in sections, in list order, inside an InfoScaffold that gets onBack as
 * its back action.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R

/** What converting between text, PDF and HTML does not keep, one titled card per limitation. */
@Composable
fun LimitationsScreen(onBack: () -> Unit) {
    // The context turns each string id into text, and these lookups run again on every
    // recomposition.
    val ctx = LocalContext.current
    // Title and body string ids, in the order the cards appear; "In short" comes last.
    val sections = listOf(
        R.string.limitations_tables_t to R.string.limitations_tables_b,
        R.string.limitations_lists_t to R.string.limitations_lists_b,
        R.string.limitations_headers_t to R.string.limitations_headers_b,
        R.string.limitations_floating_t to R.string.limitations_floating_b,
        R.string.limitations_font_t to R.string.limitations_font_b,
        R.string.limitations_spacing_t to R.string.limitations_spacing_b,
        R.string.limitations_break_t to R.string.limitations_break_b,
        R.string.limitations_duplicates_t to R.string.limitations_duplicates_b,
        R.string.limitations_symbols_t to R.string.limitations_symbols_b,
        R.string.limitations_summary_t to R.string.limitations_summary_b,
    )

    // InfoScaffold receives the screen title and onBack, and this trailing lambda is its content.
    InfoScaffold(ctx.getString(R.string.tool_limitations), onBack) {
        Text(
            ctx.getString(R.string.limitations_intro),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 12.dp)
        )
        // Each pair is unpacked into a title and a body, so adding a card only needs one more pair
        // in sections.
        sections.forEach { (title, body) -> AboutCard(ctx.getString(title), ctx.getString(body)) }
    }
}
